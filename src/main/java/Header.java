/**
 * Plain record of four byte fields, a short count and an int score.
 */
final class Header 
{
	byte kind;
	byte level;
	byte lives;
	byte flags;
	short count;
	int score;
}
