/*
 * Runs the game's top-level screen. loadSettings restores settings and a two-value progress record
 * from SharedPreferences, falls back to the legacy TD.cfg and TD.prt files through config, and
 * writes defaults back when neither exists. Each frame, drawHud either shows a blocking notice or
 * drives the GameState2 machine: state 0 renders the menu screen, and state 1 (entered through
 * enterStage or restartStage) opens a ChoicePanel behind an animated frame, waits for a choice or
 * a deadline, then pops back to the menu. Touch input goes to currentScreen unless
 * GameUtil.offsetY is positive. Nothing is drawn until loadSettings has set started.
 */
package velnerel.game.td_google;

import android.content.SharedPreferences;

import java.util.Calendar;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.LanguageManager;
import velnerel.lib.PurchaseLogger;

public final class GameScreen extends GameState2
{
    /**
     * Index of the prefs entry that state 1 seeks to when it builds the choice panel.
     */
    int stageIndex;
    int stageGrade;
    int selectedSlot;
    /**
     * A value of -1 means the panel's starting selection comes from prefs value 0 instead.
     */
    int initialLevel;
    int pendingLevel;
    /**
     * Wall-clock limit in epoch milliseconds for the open panel; -1 means there is no limit.
     */
    long stageDeadline;
    /**
     * Panel size in pixels, chosen in step 0 and reused each frame to place the frame effect.
     */
    int panelWidth;
    int panelHeight;
    StageScreen2 menuScreen;
    /**
     * Bitmask filled by setFlag and persisted under "cfg".
     */
    int configFlags;
    boolean blockAds;
    /**
     * Ten-entry buffers handed to ChoicePanel.load; the names are nulled once a choice is taken.
     */
    long[] slotTimes;
    String[] slotNames;
    /**
     * drawHud draws nothing until loadSettings sets this.
     */
    boolean started;
    FileDownloader bannerView;
    NoticeDownloader noticeView;
    /**
     * Position in the banner and notice download sequence that drawHud steps through once per
     * frame.
     */
    int bannerStep;
    int spareCounter;

    public GameScreen()
    {
        menuScreen = new StageScreen2();
        blockAds = true;
        slotTimes = new long[10];
        slotNames = new String[10];
        started = false;
        bannerView = null;
        bannerStep = 0;
        spareCounter = 0;
    }

    /**
     * Settings load first, then progress. For each, a prefs file marked with isNewData wins, the
     * legacy file comes next, and if neither exists defaults are set and saved, so the next launch
     * takes the prefs branch.
     */
    public final void loadSettings()
    {
        boolean progressLoaded = true;
        started = true;
        // currentScreen must be non-null before any touch arrives, because the touch handlers call
        // it directly.
        if(currentScreen == null)
            currentScreen = menuScreen;
        // The file name is the package name plus "_TD.cfg". Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedpreferences = ToyDefender.appContext.getSharedPreferences((new StringBuilder(String.valueOf(ToyDefender.appContext.getPackageName()))).append("_TD.cfg").toString(), 0);
        boolean settingsLoaded;
        if(sharedpreferences.getBoolean("isNewData", false))
        {
            GameUtil.zoomLevel = sharedpreferences.getInt("protectData", 0);
            configFlags = sharedpreferences.getInt("cfg", 0);
            sound.musicVolume = sharedpreferences.getInt("snd_bg", 0);
            sound.effectVolume = sharedpreferences.getInt("snd_fx", 0);
            blockAds = sharedpreferences.getBoolean("blockAds", false);
            // Only the prefs branch restores a stored language. The legacy branch detects it
            // again.
            LanguageManager.getInstance().index = sharedpreferences.getInt("myLang", 0);
            settingsLoaded = true;
        } else
        if(config.open("TD.cfg", false))
        {
            // legacy settings file
            GameUtil.zoomLevel = config.readInt();
            configFlags = config.readInt();
            // The legacy third int is read and dropped so that the volumes after it are read from
            // the right position.
            config.readInt();
            sound.musicVolume = config.readInt();
            sound.effectVolume = config.readInt();
            // Shorter legacy files end before this flag, and blockAds then keeps its constructor
            // value of true.
            if(!config.isAtEnd())
                blockAds = config.readBoolean();
            config.close();
            LanguageManager.getInstance().detectLanguage();
            settingsLoaded = true;
        } else
        {
            resetDefaults();
            settingsLoaded = false;
        }
        // Writing the defaults here moves them into prefs with isNewData set.
        if(!settingsLoaded)
            saveSettings();
        SharedPreferences sharedpreferences1 = ToyDefender.appContext.getSharedPreferences((new StringBuilder(String.valueOf(ToyDefender.appContext.getPackageName()))).append("_TD.prt").toString(), 0);
        if(sharedpreferences1.getBoolean("isNewData", false))
        {
            GameUtil.offsetX = sharedpreferences1.getInt("hack_count", 0);
            GameUtil.offsetY = sharedpreferences1.getInt("hacker", 0);
        } else
        if(config.open("TD.prt", false))
        {
            GameUtil.offsetX = config.readInt();
            GameUtil.offsetY = config.readInt();
            config.close();
        } else
        {
            // With no stored progress both counters become 0 and are saved straight away.
            resetProgress();
            progressLoaded = false;
        }
        if(!progressLoaded)
            saveProgress();
    }

    /**
     * Defaults applied when no settings exist. zoomLevel becomes a random value from 1001 to 1599,
     * and bits 0 to 2 are ORed into configFlags, so a zero mask becomes 7.
     */
    final void resetDefaults()
    {
        LanguageManager.getInstance().detectLanguage();
        blockAds = true;
        GameUtil.zoomLevel = randomInRange(1001, 1599);
        setFlag(0);
        setFlag(1);
        setFlag(2);
        menuScreen.markStageCleared(0);
    }

    /**
     * Writes every value that loadSettings reads from the cfg prefs, together with isNewData.
     * commit writes synchronously, and the method returns true whatever commit reports.
     */
    final boolean saveSettings()
    {
        android.content.SharedPreferences.Editor editor = ToyDefender.appContext.getSharedPreferences((new StringBuilder(String.valueOf(ToyDefender.appContext.getPackageName()))).append("_TD.cfg").toString(), 0).edit();
        editor.putBoolean("isNewData", true);
        editor.putInt("protectData", GameUtil.zoomLevel);
        editor.putInt("cfg", configFlags);
        editor.putInt("snd_bg", sound.musicVolume);
        editor.putInt("snd_fx", sound.effectVolume);
        editor.putBoolean("blockAds", blockAds);
        editor.putInt("myLang", LanguageManager.getInstance().index);
        editor.commit();
        return true;
    }

    /**
     * Counterpart of the progress half of loadSettings, using the same "hack_count" and "hacker"
     * keys.
     */
    static boolean saveProgress()
    {
        android.content.SharedPreferences.Editor editor = ToyDefender.appContext.getSharedPreferences((new StringBuilder(String.valueOf(ToyDefender.appContext.getPackageName()))).append("_TD.prt").toString(), 0).edit();
        editor.putBoolean("isNewData", true);
        editor.putInt("hack_count", GameUtil.offsetX);
        editor.putInt("hacker", GameUtil.offsetY);
        editor.commit();
        return true;
    }

    static void resetProgress()
    {
        GameUtil.offsetX = 0;
        GameUtil.offsetY = 0;
    }

    /**
     * True only when the stored y, m and d equal today's date. Calendar's MONTH counts from 0, so
     * the stored month must use that same 0-based count.
     */
    public static boolean isBannerShownToday()
    {
        boolean flag = true;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // This prefs name is built from TD.activity's package name plus ".banner", not from
        // appContext as the other files are.
        SharedPreferences sharedpreferences = ToyDefender.appContext.getSharedPreferences((new StringBuilder(String.valueOf(TD.activity.getPackageName()))).append(".banner").toString(), 0);
        int savedMonth = 0;
        int savedYear;
        int savedDay;
        try
        {
            savedYear = sharedpreferences.getInt("y", 0);
            savedMonth = sharedpreferences.getInt("m", 0);
            savedDay = sharedpreferences.getInt("d", 0);
        }
        catch(Exception ignored)
        {
            savedYear = -1;
            savedDay = 0;
        }
        if(savedYear != year || savedMonth != month || savedDay != day)
            flag = false;
        return flag;
    }

    /**
     * Only resets the clip to the whole design area; it paints nothing.
     */
    private static void drawBackdrop(BitmapCanvas canvas)
    {
        canvas.setClip(0, 0, GameView.designWidth, GameView.designHeight);
    }

    private void setFlag(int bit)
    {
        // Masking with 0x1f keeps the shift within 0 to 31; for example setFlag(2) ORs in 4.
        configFlags |= 1 << (bit & 0x1f);
    }

    public static int randomBelow(int bound)
    {
        // nextInt() % bound lies between -(bound-1) and bound-1, and abs folds it into 0 to
        // bound-1; for example -7 % 5 = -2 gives 2. A bound of 0 throws ArithmeticException.
        return Math.abs(TD.random.nextInt() % bound);
    }

    public static int randomSigned()
    {
        // abs(n % 21) gives 0 to 20, so the result is -10 to 10.
        return Math.abs(TD.random.nextInt() % 21) - 10;
    }

    public static int randomInRange(int min, int max)
    {
        // The span is max-min+1. For 1001 to 1599 that is 599, so abs(n % 599) gives 0 to 598 and
        // adding min gives 1001 to 1599.
        return Math.abs(TD.random.nextInt() % ((max - min) + 1)) + min;
    }

    public final void drawHud(BitmapCanvas canvas)
    {
        if(started)
        {
            // Once offsetY is positive, every frame paints the gray screen and a white-edged black
            // box (848x308 over 840x300, a 4px border) with red text, and the state machine no
            // longer runs.
            if(GameUtil.offsetY > 0)
            {
                // cracked copy detected: only the notice is shown
                canvas.setColor(0x808080);
                canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
                canvas.fillRoundRect(GameView.centerX - 424, GameView.centerY - 154, 848, 308, 8, 0xffffff);
                canvas.fillRoundRect(GameView.centerX - 420, GameView.centerY - 150, 840, 300, 8, 0);
                canvas.setTextStyle(0xff0000, -2);
                int x = GameView.centerX;
                int y = GameView.centerY - 40;
                canvas.drawText2("<<<< Notice >>>>", x, y, 3);
                canvas.drawText2("An illegal crack application has been found. Sorry!", x, y + 60, 3);
            } else
            {
                // This must run before the switch, so that a new state or step starts with
                // stepsInState at 0.
                updateState();
                switch(stateId)
                {
                case 0: // '\0'
                    menuScreen.renderScene(canvas);
                    break;

                case 1: // '\001'
                    // Step 0 builds the panel and plays the opening effect. The default case
                    // (reached as step 1) draws the panel each frame. Step 2 takes the choice and
                    // step 999 cancels; both clear the panel and return to the menu.
                    switch(stepCount)
                    {
                    case 0: // '\0'
                        if(stepsInState == 0)
                        {
                            drawBackdrop(canvas);
                            // After seeking the entry, prefs value 1 is the grade: grade 3 gets a
                            // panel 80px wider and 100px taller than the screen size.
                            prefs.loadStage(0, 0); prefs.seekEntry(stageIndex);
                            if(prefs.getValue(1) == 3)
                            {
                                panelWidth = 80 + GameUtil.screenWidth;
                                panelHeight = 100 + GameUtil.screenHeight;
                            } else
                            {
                                panelWidth = GameUtil.screenWidth;
                                panelHeight = GameUtil.screenHeight;
                            }
                            // The panel is centered, with its top 5px above true center.
                            ChoicePanel panel = new ChoicePanel(GameView.centerX - (panelWidth >> 1), GameView.centerY - ((panelHeight >> 1) + 5), panelWidth, panelHeight);
                            panel.load(prefs, stageIndex, slotTimes, slotNames);
                            panel.action = new ClickAction(this, 1);
                            currentScreen = panel;
                            if(initialLevel >= 0)
                                panel.selectedIndex = initialLevel;
                            else
                                panel.selectedIndex = prefs.getValue(0);
                            panel.active = true;
                            stageGrade = prefs.getValue(1);
                            if(stageGrade != 3)
                                panel.textStyle.color = 0xffffff;
                            // When the content is shorter than the panel minus a 40px margin, the
                            // panel shrinks to fit. For example, content 200 in a 400 panel gives
                            // panelHeight 240, and the top is recentered on the content.
                            if(panel.contentHeight() < panelHeight - 40)
                            {
                                panel.shrink();
                                panelHeight = 40 + panel.contentHeight();
                                panel.top = GameView.centerY - (panel.contentHeight() >> 1);
                            }
                            if(prefs.getValue(2) != 0)
                                panel.expand();
                        }
                        // drawEffect returns true once its scaled size reaches 100%, which is
                        // stepsInState 4 for most grades. For grade 2 it returns true only when
                        // stepsInState equals exactly 100.
                        if(textRenderer.drawEffect(canvas, GameView.centerX - (panelWidth >> 1), GameView.centerY - (panelHeight >> 1), panelWidth, panelHeight, stepsInState, stageGrade))
                        {
                            stepCount++;
                            canvas.setTextStyle(0xffffff, -1);
                        }
                        break;

                    case 999: 
                        // A selectedSlot of -1 tells readers that the panel was cancelled.
                        selectedSlot = -1;
                        currentScreen.clear();
                        currentScreen = menuScreen;
                        popState();
                        drawBackdrop(canvas);
                        break;

                    case 2: // '\002'
                        selectedSlot = ((ChoicePanel)currentScreen).selectedIndex;
                        for(int i = 0; i < slotNames.length; i++)
                            slotNames[i] = null;

                        currentScreen.clear();
                        currentScreen = menuScreen;
                        popState();
                        drawBackdrop(canvas);
                        break;

                    default:
                        if(stageIndex == 0)
                            GameClock.stop();
                        // Passing step 100 draws the frame at full size behind the panel.
                        textRenderer.drawEffect(canvas, GameView.centerX - (panelWidth >> 1), GameView.centerY - (panelHeight >> 1), panelWidth, panelHeight, 100, stageGrade);
                        ((ChoicePanel)currentScreen).draw(canvas);
                        // An expired deadline jumps to step 2 as if a choice had been made, taking
                        // the current selection.
                        if(stageDeadline != -1L && System.currentTimeMillis() > stageDeadline)
                            stepCount = 2;
                        break;
                    }
                    canvas.reset();
                    break;

                default:
                    break;
                }
                // scaleWarned counts frames once it is set. At 1 a purchase log is sent once with
                // "Illegal_" prepended to the game name (failures ignored). Frames 2 to 100 show a
                // notice with the count, and frame 101 raises offsetX and saves it.
                if(GameUtil.scaleWarned > 0)
                {
                    if(GameUtil.scaleWarned == 1)
                        try
                        {
                            PurchaseLogger purchaselogger = new PurchaseLogger();
                            StringBuilder stringbuilder = new StringBuilder("Illegal_");
                            purchaselogger.gameName = stringbuilder.append(purchaselogger.gameName).toString();
                            purchaselogger.sendPurchaseLog(-1);
                        }
                        catch(Exception ignored) { }
                    GameUtil.scaleWarned = 1 + GameUtil.scaleWarned;
                    if(GameUtil.scaleWarned <= 100)
                    {
                        canvas.fillRoundRect(GameView.centerX - 424, GameView.centerY - 154, 848, 308, 8, 0xffffff);
                        canvas.fillRoundRect(GameView.centerX - 420, GameView.centerY - 150, 840, 300, 8, 0);
                        canvas.setTextStyle(0xff0000, -2);
                        canvas.drawText2("<<<< Notice >>>>", GameView.centerX, GameView.centerY - 60, 3);
                        canvas.drawText2((new StringBuilder("An illegal crack application has been found.(")).append(GameUtil.scaleWarned).append(")").toString(), GameView.centerX, GameView.centerY - 20, 3);
                        canvas.drawText2("If you keep trying and you will not be able to enjoy the game.", GameView.centerX, 20 + GameView.centerY, 3);
                    } else
                    {
                        GameUtil.offsetX = 1 + GameUtil.offsetX;
                        // When offsetX reaches exactly 2, offsetY becomes positive and is saved,
                        // so every later frame and touch takes the notice path.
                        if(GameUtil.offsetX == 2)
                            GameUtil.offsetY = 707;
                        saveProgress();
                        GameUtil.scaleWarned = 0;
                        GameView.sendBillingRequest();
                    }
                }
                // Banner steps: 0 starts the banner download and 1 polls it. Status -1 leads to
                // step 99 and status 3 to step 2, which starts the notice download and moves on to
                // step 3; nothing runs at 99 or 3, so each download is tried once per GameScreen.
                switch(bannerStep)
                {
                case 0: // '\0'
                    bannerView = new FileDownloader();
                    FileDownloader downloader = bannerView;
                    String s = downloader.basePath;
                    // "Banner\1\" is appended to the downloader's own basePath, with backslash
                    // separators.
                    downloader.basePath = (new StringBuilder(String.valueOf(s))).append("Banner\\1\\").toString();
                    bannerView.start();
                    bannerStep++;
                    break;

                case 1: // '\001'
                    // Any other status leaves bannerStep at 1, so the download is polled again
                    // next frame.
                    switch(bannerView.status)
                    {
                    case -1: 
                        bannerView.disconnect();
                        bannerStep = 99;
                        bannerView = null;
                        break;

                    case 3: // '\003'
                        bannerView.disconnect();
                        bannerStep = 2;
                        bannerView = null;
                        break;

                    default:
                        break;
                    }
                    break;

                case 2: // '\002'
                    // The banner is in: the notice follows on its own thread.
                    noticeView = new NoticeDownloader();
                    noticeView.start();
                    bannerStep++;
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Maps percent to alpha, so 50 gives 127, then restores full alpha for later drawing.
     */
    static void dimScreen(BitmapCanvas canvas, int percent)
    {
        canvas.setAlpha((percent * 255) / 100);
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
        canvas.setAlpha(255);
    }

    /**
     * Pushing state 1 makes popState return to the state that called this. Setting lastStateId to
     * -1 forces updateState to reset the steps even if the state was already 1.
     */
    final void enterStage(int stage)
    {
        stageIndex = stage;
        pushState(1);
        lastStateId = -1;
        stageDeadline = -1L;
        initialLevel = -1;
        pendingLevel = -1;
    }

    /**
     * Same as enterStage, except that it first writes 0 to prefs value 0.
     */
    final void restartStage(int stage)
    {
        prefs.setValue(0, 0);
        stageIndex = stage;
        pushState(1);
        lastStateId = -1;
        stageDeadline = -1L;
        initialLevel = -1;
        pendingLevel = -1;
    }

    @Override
    public final boolean onTouchDown(int x, int y)
    {
        boolean flag;
        // While the notice is up, every touch is consumed and each press also requests billing.
        if(GameUtil.offsetY > 0)
        {
            GameView.sendBillingRequest();
            flag = true;
        } else
        {
            flag = currentScreen.onTouchDown(x, y);
        }
        return flag;
    }

    @Override
    public final boolean onTouchMove(int x, int y)
    {
        boolean flag;
        if(GameUtil.offsetY > 0)
            flag = true;
        else
            flag = currentScreen.onTouchMove(x, y);
        return flag;
    }

    @Override
    public final boolean onTouchUp(int x, int y)
    {
        boolean flag;
        if(GameUtil.offsetY > 0)
            flag = true;
        else
            flag = currentScreen.onTouchUp(x, y);
        return flag;
    }

    /**
     * In state 1 any command moves the step on by one, for example from the panel-drawing step 1
     * to step 2, which reads the selection. Other states ignore commands.
     */
    @Override
    public final void setPendingCommand(int command)
    {
        switch(stateId)
        {
        case 1: // '\001'
            stepCount++;
            break;

        default:
            break;
        }
    }
}
