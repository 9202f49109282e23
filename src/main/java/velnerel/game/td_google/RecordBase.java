/*
 * Answers zero: mastery uids are used as record numbers unchanged.
 */
package velnerel.game.td_google;

/**
 * Offset of the mastery records in table 1001: they are keyed by the mastery uid itself.
 */
final class RecordBase {
	static int offset() {
		return 0;
	}
}
