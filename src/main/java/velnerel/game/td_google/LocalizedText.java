/*
 * Holds six parallel arrays of 25 interface strings, one per language, that
 * GameUtil.localizedString chooses between by the LanguageManager index and then reads by message
 * index. A message's position is its id in every language, so the arrays must keep the same order
 * and length, and a new message has to be appended to all six at the same position.
 */
package velnerel.game.td_google;

public final class LocalizedText {

	// 언어별 텍스트 정보
	public static String[] koreanTexts = { "업적달성!!", "게임종료", "예", "아니오", "확인",
			"알림", "게임을 종료하시겠습니까?", "구글마켓용 어플이 아닙니다.", "업데이트 중", "선물코드 확인 중...",
			"필요블록", "개", "초", "증가", "감소", "등록된 랭킹이 존재하지 않습니다.", "More Games",
			"http://play.google.com/store/apps/dev?id=1234567890123456789",
			"동영상 광고 수신 차단",
			"현재 동영상 광고 수신을 차단 중입니다.\n차단 옵션을 해제하고 바로 광고를 시청하시겠습니까?",
			"토이디펜더", "토이디펜더 R", "선물코드를 입력하세요", "현재:", "다음:" };

	/**
	 * Serves as the fallback for any language index other than 1 to 5, and its order defines each
	 * id: 0 is the achievement notice, 2 and 3 are yes and no, 23 and 24 the current and next
	 * labels.
	 */
	public static String[] englishTexts = { "Achieve!!", "QUIT", "Yes", "No",
			"OK", "Information", "Would you end this game?",
			"Reinstall Google market,please.", "Updating",
			"Gift code, checking...", "Need Block", "ea", "sec.", "Increase",
			"Decrease", "Rank does not exist.", "More Games",
			"http://play.google.com/store/apps/dev?id=1234567890123456789",
			"Block to receive the video ads",
			"The reception of the video ads option is blocked.\nDo you want to disable the blocking option, and view the ads now?",
			"Toy Defender", "Toy Defender R", "Insert gift code", "Current:",
			"Next:" };

	public static String[] japaneseTexts = { "達成する!!", "出る", "はい", "いいえ",
			"OK", "情報", "ゲ一ムを終わらせるでしょうか？",
			"Google playを再インスト一ルしてください。", "Updating", "ギフトコ一ドチェック中",
			"必要なブロック", "個", "秒", "増加", "減少", "登録されたランキングはありません",
			"More Games",
			"http://play.google.com/store/apps/dev?id=1234567890123456789",
			"動画広告の受信をブロック",
			"現在、動画広告の受信をブロックしています。\nブロックオプションを無効にして、すぐに広告を見ますか？",
			"Toy Defender", "Toy Defender R", "ギフトコードを入力してください。",
			"現在:", "次:" };

	/**
	 * Entry 11, the count suffix, is empty here, so text built with it shows no suffix in Russian.
	 */
	public static String[] russianTexts = { "Добиться!!", "УВОЛИТЬСЯ", "Да",
			"Нет", "OK", "Информация",
			"Вы хотели бы, чтобы закончить эту игру?",
			"Переустановка Google Play магазин, пожалуйста.", "Обновление",
			"Подарок код, проверяя...", "Нужные блоки ", "", "сек\t.",
			"Увеличение", "Снижение", "Рейтинг не существует.", "More Games",
			"http://play.google.com/store/apps/dev?id=1234567890123456789",
			"Блок приема видео объявления",
			"Прием опции видео объявления блокируется. Вы хотите, чтобы отключить опцию блокировки, а также просматривать объявления сейчас?",
			"Toy Defender", "Toy Defender R", "Введите код подарок.",
			"Теперь:", "После:" };

	/**
	 * Shares its order with the traditional Chinese array below; entries 20 and 21 stay in English
	 * in both.
	 */
	public static String[] simplifiedChineseTexts = { "实现！", "退出", "是的",
			"没有", "好", "信息", "你想结束这个游戏？", "请重新安装谷歌Play商店。", "更新",
			"正在检查礼物代码...", "需要更多块", "个", "秒", "增加", "减少",
			"排名不存在。", "更多游戏",
			"http://play.google.com/store/apps/dev?id=1234567890123456789",
			"阻止接收视频广告",
			"视频广告选择被前台阻止。是否要停止阻止选项，并查看广告？", "Toy Defender", "Toy Defender R",
			"输入礼品码。", "当前:", "下面:" };

	public static String[] traditionalChineseTexts = { "實現！", "退出", "是的",
			"沒有", "好", "信息", "你想結束這個遊戲？", "請重新安裝谷歌Play商店。", "更新",
			"正在檢查禮物代碼...", "需要更多塊", "個", "秒", "增加", "減少", "排名不存在。",
			"更多遊戲", "http://play.google.com/store/apps/dev?id=1234567890123456789",
			"阻止接收視頻廣告", "視頻廣告選擇被前台阻止。是否要停止阻止選項，並查看廣告？",
			"Toy Defender", "Toy Defender R", "輸入禮品碼。", "當前:", "下面:" };
}
