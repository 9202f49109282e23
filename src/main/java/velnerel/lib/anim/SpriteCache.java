/*
 * Loads animations from packed asset files and keeps each one in a list keyed by type id, so
 * repeated requests reuse the parsed data. getAnimation searches the list and on a miss parses the
 * file named by animNames[type]. removeAnimation and clear release entries, after which the next
 * request for that id reloads it from the asset.
 */
package velnerel.lib.anim;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import velnerel.lib.PackedImageReader;

public final class SpriteCache {
	/**
	 * Array position is the type id passed to getAnimation, so reordering changes which file each
	 * id loads.
	 */
	public static String[] animNames = { "towers", "archer", "bomb", "soldier",
        "hero", "wolf", "sheep", "pumpkin", "bat", "bat2", "minimon",
        "archermon", "mBossSummoner", "summonedmon", "golem", "superTower",
        "bomb2", "nuclear", "freeze", "cymbals", "unit_freeze",
        "superBarrack", "superHero_D", "superHero_H",
        "addGold", "superSoldier_S", "superSoldier_L", "gangsi", "slime",
        "goblin", "ghost", "skeleton", "ice_wolf", "bogle", "pathogenic", "mosquito", "trap", "baby", "lastBoss",
        "mBossSuccubus", "mBossBatMaster", "bat_egg", "mBossPumpkin", "mBossDragon", "superSkill", "box", "dropMon1",
        "dropMon2"};


	 PackedImageReader loader;
	 Vector entries;

	 public SpriteCache() {
		 this.entries = new Vector();
	 }

    public final void setLoader(PackedImageReader packedimagereader){
        this.loader = packedimagereader;
    }

	 /**
	  * A load failure throws before anything is added, so a later call tries the file again.
	  */
	 public final Animation getAnimation(int type) throws IOException{
		 Animation entry = null;
		 int i;
		 for(i = 0;i < this.entries.size();i++){
			 final CacheEntry cacheEntry = (CacheEntry)this.entries.elementAt(i);
			 if(cacheEntry.id == type){
				 entry = cacheEntry.animation;
				 break;
			 }
		 }
		 if(entry == null){
			 final CacheEntry cacheEntry2 = new CacheEntry(type, SpriteCache.loadAnimation(animNames[type]));
			 this.entries.add(cacheEntry2);
			 entry = cacheEntry2.animation;
		 }
		 return entry;
	 }
	 /**
	  * Format: one byte sequence count; per sequence a byte frame count; per frame a byte sprite
	  * count; per sprite a little-endian 2-byte id, then a 4-byte packed offset.
	  */
	 private static Animation loadAnimation(String animName) throws IOException {
		 final String path = "mmr/"+animName;
		 Animation animation;
		 int index=0;
		 int state,frameIndex,sprite,packedOffset;
         animation = new Animation();
		 // The path, not the bare name, is what AnimationPlayer passes to the image bank when
		 // drawing.
		 animation.name=path;
		 final InputStream mmrStream = PackedImageReader.openAssetStream(path+".mmr");
         state = mmrStream.read();
		 byte frames =(byte)state;
		 if(frames <= 0) new Exception();
		 animation.frames = new Frame[frames];
		 while(index<frames){
			 byte count=(byte)mmrStream.read();
			 animation.frames[index] = new Frame();
			 Frame frame=animation.frames[index];
			 frame.count=count;
			 frame.spriteIds= new short[count][];
			 frame.offsetX=new short[count][];
			 frame.offsetY=new short[count][];
			 for(frameIndex=0;frameIndex<count;frameIndex++){
				 byte spriteCount=(byte)mmrStream.read();
				 frame.spriteIds[frameIndex]=new short[spriteCount];
				 frame.offsetX[frameIndex]=new short[spriteCount];
				 frame.offsetY[frameIndex]=new short[spriteCount];
				 for(sprite=0;sprite<spriteCount;sprite++){
					 frame.spriteIds[frameIndex][sprite]=(short)(mmrStream.read()|mmrStream.read()<<8);
					 // little-endian int: high half is the X offset, low half the Y offset
					 packedOffset=(mmrStream.read() | mmrStream.read() << 8 | mmrStream.read() << 16 | mmrStream.read() << 24);
					 // The short casts sign-extend each half, so a packed value of 0xFFFE0003
					 // gives offsetX -2 and offsetY 3.
					 frame.offsetX[frameIndex][sprite]=(short)(packedOffset>>16&0xffff);
					 frame.offsetY[frameIndex][sprite]=(short)((packedOffset&0xffff));
				 }
			 }
			 index++;
		 }
		 mmrStream.close();
		 return animation;
	 }

    /**
     * Only the first entry with this id is released; an unknown id does nothing.
     */
    public final void removeAnimation(int i){
        for(int i2=0;i2<entries.size();i2++){
            CacheEntry entry =(CacheEntry)entries.elementAt(i2);
            if(entry.id == i){
                entry.animation.clear();
                entries.removeElementAt(i2);
                return;
            }
        }
    }
    /**
     * Each animation is released before the list is emptied.
     */
    public final void clear(){
        for(int i=0;i<entries.size();i++){
            CacheEntry entry = (CacheEntry) entries.elementAt(i);
            entry.animation.clear();
            entry.animation = null;
        }
        this.entries.removeAllElements();
    }
}
