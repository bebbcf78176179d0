/**
 * Message and yes/no prompt state.
 */
final class Prompt {
	boolean active;
	short flag;
	int action;
	int target;
	int index;
	int extra;
	boolean showIcon;
}
