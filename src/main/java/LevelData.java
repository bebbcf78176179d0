/**
 * Holds a level's positions, limits and id tables, which readFrom fills in place from a byte
 * buffer by reading shorts through Core.readShort at a fixed layout. Some slots in that layout are
 * stepped over and not stored. The arrays are allocated once at fixed sizes, so each later read
 * overwrites them rather than reallocating.
 */
final class LevelData {
	short startX,  startY;
	short endX,    endY;
	short exitX,   exitY;
	short spawnX,  spawnY;
	short timeLimit;
	short maxHealth;
	short bonus;
	short stepCount;

	short frameIndexes[] = new short[4];
	short frameDelays[]  = new short[4];
	short soundIds[]     = new short[8];
	short soundVolumes[] = new short[8];
	short tileIds[]      = new short[12];
	
	short pathLength;
	short pathCount;
	short itemIds[]      = new short[4];
	short enemyIds[]     = new short[15];
	
	/* Reads the fields from buf starting at off; returns the number of bytes read. */
	
	public final int readFrom(byte buf[], int off) {
		// offset is the moving cursor, and off is kept so the method can return the distance
		// advanced. That distance is always 7 + 30 + 8 + 8 + 24 + 32 + 24 + 30 = 163 bytes, so buf
		// needs at least off + 163 bytes.
		int offset = off;
		
		//Skip header (7 bytes)
		//------------------------
		offset++;
		offset++;
		offset++;
		offset += 2;
		offset += 2;
		
		//Properties
		startX 	       = Core.readShort(buf, offset); offset += 2;
		startY 	       = Core.readShort(buf, offset); offset += 2;
		endX 	       = Core.readShort(buf, offset); offset += 2;
		// Skipped shorts sit between stored fields; dropping any of these increments shifts every
		// later field by two bytes.
		offset += 2;
		endY 	       = Core.readShort(buf, offset); offset += 2;
		offset += 2;
		exitX 	       = Core.readShort(buf, offset); offset += 2;
		exitY 	       = Core.readShort(buf, offset); offset += 2;	
		spawnX	       = Core.readShort(buf, offset); offset += 2;	
		spawnY 	       = Core.readShort(buf, offset); offset += 2;	
		timeLimit      = Core.readShort(buf, offset); offset += 2;	
		maxHealth      = Core.readShort(buf, offset); offset += 2;	
		bonus 	       = Core.readShort(buf, offset); offset += 2;	
		offset += 2;
		stepCount 	   = Core.readShort(buf, offset); offset += 2;		
		
		//Skip 8 bytes
		offset += 2; offset += 2; offset += 2; offset += 2;
		
		pathLength 	   = Core.readShort(buf, offset); offset += 2;	
		offset += 2;
		pathCount 	   = Core.readShort(buf, offset); offset += 2;	
		offset += 2;
		
		//24 Bytes
		for (int idx = 0; idx < 4; idx++) {
			// Values are interleaved per index as frame index, frame delay, then item id, so the
			// stream holds four 6-byte triples rather than three separate blocks.
			frameIndexes[idx] = Core.readShort(buf, offset); offset += 2;
			frameDelays[idx]  = Core.readShort(buf, offset); offset += 2;
			itemIds[idx]      = Core.readShort(buf, offset); offset += 2;
		}
		
		//32 Bytes
		for (int idx = 0; idx < 8; idx++) {
			// Sound id and volume likewise alternate, in eight 4-byte pairs.
			soundIds[idx]      = Core.readShort(buf, offset); offset += 2;
			soundVolumes[idx]  = Core.readShort(buf, offset); offset += 2;
		}
		
		//24 Bytes
		for (int i = 0; i < 12; i++)  {
		  tileIds[i]        = Core.readShort(buf, offset); offset += 2;						
		}
		
		//30 Bytes
		for (int i = 0; i < 15; i++) {
			enemyIds[i]     = Core.readShort(buf, offset); offset += 2;
		}

		return (offset - off);
	}
}
