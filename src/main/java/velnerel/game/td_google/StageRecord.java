/*
 * Holds one stage's timing and title settings, parsed from a comma separated text record.
 */
package velnerel.game.td_google;

final class StageRecord {
    int buildTimeLimitMs;

    String title = "";

    int bonusTickets;

    int waveGapMs;

    int creepGapMs;

    int featureTimerMs;

    /**
     * Parses six comma separated fields; the last one may end with '|'.
     */
    public final void loadFromRawData(String source) {
        int nextDelimiter;
        String token;

        // Each pass takes the text up to the first ',' or, failing that, the first '|', then
        // removes it and the delimiter. Example: "30,Title,2,5,1,9|" yields the tokens 30, Title,
        // 2, 5, 1 and 9.
        for (int index = 0; index < 6; index++) {
            nextDelimiter = source.indexOf(',');
            if (nextDelimiter == -1) {
                nextDelimiter = source.indexOf('|');
            }
            // If neither ',' nor '|' remains, the field runs to the end of source.
            if (nextDelimiter == -1) {
                nextDelimiter = source.length();
            }
            token = source.substring(0, nextDelimiter);
            switch (index) {
                case 0:
                    // Every numeric field goes through GameUtil.toScaled, and a non-numeric token
                    // throws NumberFormatException.
                    buildTimeLimitMs = GameUtil.toScaled(Integer.parseInt(token));
                    break;
                case 1:
                    title = token;
                    break;
                case 2:
                    bonusTickets = GameUtil.toScaled(Integer.parseInt(token));
                    break;
                case 3:
                    waveGapMs = GameUtil.toScaled(Integer.parseInt(token));
                    break;
                case 4:
                    creepGapMs = GameUtil.toScaled(Integer.parseInt(token));
                    break;
                case 5:
                    featureTimerMs = GameUtil.toScaled(Integer.parseInt(token));
                    break;
                default:
                    break;
            }
            // Math.min keeps the substring in range when the field ran to the end. If fewer than
            // six fields are given, the remaining passes get an empty token, which
            // Integer.parseInt rejects for any numeric field.
            source = source.substring(Math.min(nextDelimiter + 1, source.length()));
        }
    }
}
