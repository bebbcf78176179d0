/**
 * Holds one scene's frame headers, entries and nodes with their counts, plus 256 short flags.
 * reset() returns everything to empty, dropping the arrays and zeroing every flag.
 */
final class SceneState {
   int frameIndex;
   int frameCount;
   Header[] frames;
   int slotCount;
   SceneEntry[] entries;
   int entryCount;
   SceneNode[] nodes;
   int nodeCount;
   short[] flags = new short[256];

   public final void reset(int index) {
      this.frameIndex = 0;
      this.frameCount = 0;
      this.frames = null;
      this.slotCount = 0;
      this.entries = null;
      this.entryCount = 0;
      this.nodes = null;
      this.nodeCount = 0;

      for(int i = 0; i < 256; ++i) {
         this.flags[i] = 0;
      }

   }
}
