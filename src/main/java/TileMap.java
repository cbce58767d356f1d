import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One map layer whose behaviour depends on type: collision polylines, an interactive actor group,
 * or a tile grid. Only T_TILEMAP draws anything in paint.
 */
public final class TileMap {
   protected int type;
   protected boolean active;
   
   public TileMap() { 
      type = T_ANIM;
      active = true;
   }
   public final boolean isActive() { return active; }
   public final void setActive(boolean v) { active = v; }
   
   public TileMap(DataInputStream in,int x) { 
      type = T_POLYLINES;
      active = true;
      readCollisionLines(in);
      // rejectMargin is tileSize*8 in 10-bit fixed point, so tileSize 16 gives 128 px, stored as 131072.
      // It is static, so the last polyline layer loaded sets it for every layer.
      rejectMargin = ((GameScreen.tileSize<<4)<<10)>>1; 
   }
      
///MAP POLYLINES////////////////////////////////////////////////////////
   private static int rejectMargin;
   
   /**
    * True when point vertex lies outside the box x1..x2, y1..y2 grown by rejectMargin on every side. It serves
    * as a quick reject before the exact segment test.
    */
   private static boolean isOutside(int vertex[],int x1,int x2,int y1,int y2) {
      if (vertex[0] < x1 - rejectMargin || 
          vertex[0] > x2 + rejectMargin || 
          vertex[1] < y1 - rejectMargin ||
          vertex[1] > y2 + rejectMargin) return true;
      return false;
   }
   // Returns 0 when nothing was hit, 1 for a single segment, 2 when a neighbouring segment was hit as well.
   public final int collide(int oldPos[],int newPos[],int boxOffsets[],int  hitFraction[]) {
      Polyline line = null;
      int i;
      // The box is newPos offset by boxOffsets: boxOffsets[0] and boxOffsets[2] are the x bounds, boxOffsets[1] and boxOffsets[3] the y bounds. The
      // first segment that hits ends the call, so later polylines are not tested.
      for (int j = 0; j < collisionLineCount; j++) {
         line = collisionLines[j];
         i = 1; 
         for (; i < line.pointCount; i++) {
            if (!isOutside(line.points[i-1],newPos[0]+boxOffsets[0],newPos[0]+boxOffsets[2],newPos[1]+boxOffsets[1],newPos[1]+boxOffsets[3]) ||
                !isOutside(line.points[i],newPos[0]+boxOffsets[0],newPos[0]+boxOffsets[2],newPos[1]+boxOffsets[1],newPos[1]+boxOffsets[3])) {
               if (GameScreen.sweepCollision(line.points[i-1],line.points[i],oldPos,newPos,boxOffsets,hitFraction,line.normals[i-1])) { 
                  slide(oldPos,newPos,line.normals[i-1],hitFraction[0]); 
                  int result = 1;
                  // Neighbours are tested after newPos has already slid, so each test sees the
                  // corrected position.
                  if (i > 1) { //consecutive before
                     if (GameScreen.sweepCollision(line.points[i-2],line.points[i-1],oldPos,newPos,boxOffsets,hitFraction,line.normals[i-2])) { 
                        slide(oldPos,newPos,line.normals[i-2],hitFraction[0]); 
                        result = 2;
                     }
                  }
                  else if (line.closed) { //joined segment
                     if (GameScreen.sweepCollision(line.points[line.pointCount-1],line.points[i-1],oldPos,newPos,boxOffsets,hitFraction,line.normals[line.pointCount-1])) { 
                        slide(oldPos,newPos,line.normals[line.pointCount-1],hitFraction[0]); 
                        result = 2;
                     }
                  }
                  if (i < line.pointCount - 1) { //consecutive after
                     if (GameScreen.sweepCollision(line.points[i],line.points[i+1],oldPos,newPos,boxOffsets,hitFraction,line.normals[i])) { 
                        slide(oldPos,newPos,line.normals[i],hitFraction[0]); 
                        result = 2;
                     }
                  }
                  else if (line.closed) { //joined segment
                     if (GameScreen.sweepCollision(line.points[i],line.points[0],oldPos,newPos,boxOffsets,hitFraction,line.normals[i])) { 
                        slide(oldPos,newPos,line.normals[i],hitFraction[0]); 
                        result = 2;
                     }
                  }
                  return result;
               }
            }
         }
         // After the loop i equals pointCount, so this tests the closing segment from the last
         // point to point 0, using normals[pointCount-1]. It also reads points[i-2] and points[1],
         // so a closed line needs at least two points.
         if (line.closed) {
            if (!isOutside(line.points[i-1],newPos[0]+boxOffsets[0],newPos[0]+boxOffsets[2],newPos[1]+boxOffsets[1],newPos[1]+boxOffsets[3]) ||
                !isOutside(line.points[0],newPos[0]+boxOffsets[0],newPos[0]+boxOffsets[2],newPos[1]+boxOffsets[1],newPos[1]+boxOffsets[3])) {
               if (GameScreen.sweepCollision(line.points[i-1],line.points[0],oldPos,newPos,boxOffsets,hitFraction,line.normals[i-1])) { 
                  slide(oldPos,newPos,line.normals[i-1],hitFraction[0]); 
                  int result = 1;
                  if (GameScreen.sweepCollision(line.points[i-2],line.points[i-1],oldPos,newPos,boxOffsets,hitFraction,line.normals[i-2])) { 
                     slide(oldPos,newPos,line.normals[i-2],hitFraction[0]); 
                     result = 2;
                  } 
                  if (GameScreen.sweepCollision(line.points[0],line.points[1],oldPos,newPos,boxOffsets,hitFraction,line.normals[0])) { 
                     slide(oldPos,newPos,line.normals[0],hitFraction[0]); 
                     result = 2;
                  }
                  return result;
               }
            }
         }
      }
      return 0;
   }
   /**
    * Returns 1 when the segment p0-p1 crosses a segment of any polyline, the closing one of a
    * closed line included, else 0. out gets the crossing fractions of the hit.
    */
   public final int hitTest(int p0[],int p1[],int out[]) {
      for (int j = 0; j < collisionLineCount; j++) {
         Polyline line = collisionLines[j];
         for (int i = 1; i < line.pointCount; i++) {
            if (GameScreen.findSeparation(line.points[i-1],line.points[i],p0,p1,out)) return 1;
         }
         if (line.closed && GameScreen.findSeparation(line.points[line.pointCount-1],line.points[0],p0,p1,out)) return 1;
      }
      return 0;
   }
   /**
    * Pushes newPos out along normal n. dim is a 10-bit fraction (1024 = 1.0) reduced by 128, which is
    * 1/8. i is the offset from newPos to the point that fraction of the way from oldPos to newPos. Example: dim
    * 512 becomes 384, giving i = 0.625*(oldPos-newPos); newPos then moves along n by the projection of i.
    */
   private static void slide(int oldPos[],int newPos[],int n[],int dim) {
      dim -= 1<<7;
      int i[] = new int[2];
      i[0] = oldPos[0] + (((newPos[0]- oldPos[0])*dim)>>10) - newPos[0];
      i[1] = oldPos[1] + (((newPos[1]- oldPos[1])*dim)>>10) - newPos[1];
      dim = GameScreen.dotProduct(i,n);
      newPos[0] += (n[0]*dim)>>10;
      newPos[1] += (n[1]*dim)>>10; 
   }
   private byte collisionLineCount = 0;
   private Polyline collisionLines[] = null;
   private void readCollisionLines(DataInputStream in) {
      try {
         // The count is a signed byte, so a layer holds at most 127 polylines.
         collisionLineCount = in.readByte();
         collisionLines = new Polyline[collisionLineCount];
         int pointCount = 0;
         int i = 0, j = 0; boolean closed; Polyline line = null;
         for (; i < collisionLineCount; i++) {
            pointCount = in.readInt();
            closed = in.readBoolean();
            line = new Polyline(pointCount,closed);
            for (j = 0; j < line.pointCount; j++) {
               // Coordinates are read as shorts and kept in 10-bit fixed point.
               line.points[j][0] = ((int)in.readShort()<<10);
               line.points[j][1] = ((int)in.readShort()<<10);
               if (j > 0) {
                  line.normals[j-1] = new int[] {0,0};
                  // The normal of segment j-1 is its direction turned by 90 degrees, (-dy, dx). A
                  // segment from (0,0) to (10,0) gives (0, 10240) before normalizing.
                  line.normals[j-1][0] = -(line.points[j][1] - line.points[j-1][1]);
                  line.normals[j-1][1] =   line.points[j][0] - line.points[j-1][0];
                  GameScreen.normalize(line.normals[j-1],line.normals[j-1]); 
               }
            }
            // A closed line gets one extra normal, for the segment from the last point back to
            // point 0.
            if (closed) {
               line.normals[line.pointCount-1] = new int[] {0,0};
               line.normals[line.pointCount-1][0] = -(line.points[0][1] - line.points[line.pointCount-1][1]);
               line.normals[line.pointCount-1][1] =   line.points[0][0] - line.points[line.pointCount-1][0];
               GameScreen.normalize(line.normals[line.pointCount-1],line.normals[line.pointCount-1]);
            }
            collisionLines[i] = line;
         }
      } 
      catch (IOException ex) {
      } 
   }
///MAP INTERACTIVE//////////////////////////////////////////////////////
   private byte groupId = -1;
   
   public TileMap(byte groupId) {
      this.groupId = groupId;
      this.type = T_INTERACTIVE;
      this.active = true;
   }
   public final void setVisible(boolean v) {
      for (int i = 0; i < SpriteEntryPool.highWater; i++) {
         SpriteEntryPool a = SpriteEntryPool.getEntry(i);
         if (a.layerIndex == groupId) a.setVisible(v);
      }
      active = v;
   }
   private int entryCount = 0;
   public final void readEntries(DataInputStream in) {
      try {
         Matrix2 matrix = new Matrix2();
         int x,y,id,stateIndex,entry,entryEnd,v,valueEnd,kind;
         short scale,w,h; 
         byte flags;
         SpriteEntryPool  placedActor;
         // entryCount starts at the stored count and drops by one for each entry with a negative
         // id, which creates no actor.
         int count = entryCount = in.readInt();
         for (int i = 0; i < count; i++) {
            x = in.readShort()<<10;
            y = in.readShort()<<10;
            id = in.readInt();
            flags = in.readByte();
            if (id > -1) {
               placedActor = SpriteEntryPool.acquire(id,x,y,groupId,flags);
               scale = w = h = -1;
               stateIndex = GameScreen.getInitialState(id);
               entry = GameScreen.getGroupStart(stateIndex);
               // A state's groups end where the next state's begin, or at getGroupCount for the last
               // state.
               entryEnd = (stateIndex < GameScreen.getStateCount() - 1) ? GameScreen.getGroupStart(stateIndex+1) : GameScreen.getGroupCount();
               for (; entry < entryEnd; entry++) {
                  if (GameScreen.getGroupKey(entry) == 0) {
                     v = GameScreen.getCommandStart(entry);
                     valueEnd = (entry < GameScreen.getGroupCount() - 1) ? GameScreen.getCommandStart(entry+1) : GameScreen.getCommandCount();
                     for(; v < valueEnd; v++) {
                        kind = GameScreen.getCommandOp(v);
                        if (kind == 8) {
                           // Only the first kind-0 entry is read. Kind 8 supplies scale, and kind
                           // 19 supplies w and h from the value's first two slots.
                           scale = GameScreen.commandParams[GameScreen.getParamOffset(v)];
                        }
                        else if (kind == 19) {
                           w = GameScreen.commandParams[GameScreen.getParamOffset(v)];
                           h = GameScreen.commandParams[GameScreen.getParamOffset(v) + 1];
                        }
                     }
                     break; //always one sprite
                  }
               }
               // Half sizes are set only when scale, w and h were all found; otherwise the actor
               // keeps its own. Each one is the larger magnitude of the two matrix components on
               // that axis.
               if (scale != -1 && w != -1 && h != -1) {
                  matrix.setAxis(w,h);
                  matrix.setScale(scale);
                  matrix.compute();
                  placedActor.halfWidth  = (short)Math.max(Math.abs(matrix.values[0]),Math.abs(matrix.values[2]));
                  placedActor.halfHeight = (short)Math.max(Math.abs(matrix.values[1]),Math.abs(matrix.values[3]));
               }
            }
            else 
               entryCount --;
         } 
      }
      catch (IOException ex) {
      }
   }
   
///TILEMAP//////////////////////////////////////////////////////////////   
   public TileMap(DataInputStream in) {
      type = T_TILEMAP;
      active = true;
      readGrid(in); 
   }
   public final void setEnabled(boolean v) { active = v; }

    private int cellWidth   = 0;
    private int cellHeight  = 0;
    private int tilesX      = 0;
    private int tilesY      = 0;
    private int valueCount  = 0;
    private byte tiles[]    = null;
    private byte pages[]    = null;
    private short[] runLengths  = null;
    private byte mode       = 0;
    /**
     * MAP_RAW stores one page byte and one tile byte per cell, row by row. Any other mode stores
     * runs of page, tile and a short length in runLengths, so one run covers at most 32767 cells.
     */
    private void readGrid(DataInputStream in) {
       try {       
          cellWidth  = in.readInt();
          cellHeight = in.readInt();
          tilesX     = in.readInt();
          tilesY     = in.readInt();
          mode  = in.readByte();
          int i = 0;
          valueCount = 0; 
          if (mode == MAP_RAW) {
             valueCount = tilesX*tilesY;
             tiles = new byte[valueCount];
             pages = new byte[valueCount];
             for (i = 0; i < valueCount; i++) {
                pages[i] = in.readByte();
                tiles[i] = in.readByte();
             }
          }
          else {
             valueCount = in.readInt();
             runLengths = new short[valueCount];
             tiles = new byte[valueCount];
             pages = new byte[valueCount];
             for (i = 0; i < valueCount; i++) {
                pages  [i] = in.readByte();
                tiles  [i] = in.readByte();
                runLengths [i] = in.readShort();
             }
          }
       }
       catch (IOException ex) {
       }
    }
    
    private int   runIndex = 0;
    private int   runRemainder = 0;
    
    public final void paint(Graphics g) {
       switch (type) {
          case T_TILEMAP: //1
             int minx,maxx,miny,maxy;
             short x,y;
             // One extra cell is drawn on each side, and the range is clamped to the grid.
             // Example: cellWidth 16 and viewLeft 40 give minx 1 and x = -(8+16) = -24, the screen
             // position of column 1.
             minx = Math.max(0,GameScreen.viewLeft/cellWidth-1  );  //COL START 
             miny = Math.max(0,GameScreen.viewTop/cellHeight-1 );  //ROW START
             maxx = Math.min(GameScreen.viewRight/cellWidth+1 ,tilesX);  //COL END
             maxy = Math.min(GameScreen.viewBottom/cellHeight+1,tilesY);                       //ROW END
             y = (miny>0) ? (short)-(GameScreen.viewTop%cellHeight+cellHeight) : (short)-GameScreen.viewTop;  
             x = (minx>0) ? (short)-(GameScreen.viewLeft%cellWidth+cellWidth) : (short)-GameScreen.viewLeft;
             draw(g,x,y,minx,miny,maxx,maxy);
          break;
       }
    }

    /**
     * Draws columns minx..maxx-1 of rows miny..maxy-1, the cell at column minx and row miny at x, y.
     * Cells outside the grid are drawn like empty cells.
     */
    public final void draw(Graphics g, short x, short y, int minx, int miny, int maxx, int maxy) {
             short x2 = x;
             int row, col, i, offset, rawstart, ii;
             if (mode != MAP_RUN_LENGTH) {
                // After each row, i skips the columns outside minx..maxx to reach the next row's
                // first visible cell.
                for (row = miny, i = minx + miny*tilesX; row < maxy; row++, y+=cellHeight,x=x2, i += (tilesX - (maxx - minx))) {
                   for (col = minx; col < maxx; col++, x+=cellWidth) {
                      // A cell whose page or tile is -1 gets a solid fill of GameScreen.tileSize by
                      // GameScreen.bandHeight instead of a tile.
                      if (row >= 0 && row < tilesY && col >= 0 && col < tilesX && tiles[i] != -1 && pages[i] != -1) {     
                         GameScreen.drawFrame(g,x,y,pages[i],tiles[i]);
                      }
                      else {
                         g.setColor(0x231200);
                         g.fillRect(x,y,GameScreen.tileSize,GameScreen.bandHeight);
                      }
                      i++;
                   }
                }
             }
             else {
                for (row = miny; row < maxy; row++, y += cellHeight) { //Rows and Y
                   x = x2;
                   // find the run holding the first visible cell of this row
                   rawstart = row*tilesX + Math.max(minx,0);
                   offset = 0;
                   // Run lengths are summed until the total passes rawstart. runRemainder is then
                   // the cells left in that run, counting rawstart. Example: runs {5, 10} and
                   // rawstart 7 give runIndex 1 and runRemainder 8. The scan restarts from run 0
                   // on every row.
                   for (ii = 0; ii < valueCount; ii++) {
                      if ((offset += runLengths[ii]) > rawstart) { 
                         runRemainder = offset - rawstart; runIndex = ii; break;
                      }
                   }
                   for (col = minx; col < maxx; x += cellWidth, col++) {
                      // Cells outside the grid belong to no run.
                      if (row < 0 || row >= tilesY || col < 0 || col >= tilesX) {
                         g.setColor(0x231200);
                         g.fillRect(x,y,GameScreen.tileSize,GameScreen.bandHeight);
                         continue;
                      }
                 	  // When a run is used up, drawing moves to the next run. runIndex and
                 	  // runRemainder are fields, so they carry over from cell to cell.
                 	  if (runRemainder < 1) {
                         runRemainder = runLengths[++runIndex]; 
                      }
                      if (tiles[runIndex] != -1 && pages[runIndex] != -1) {   
                         GameScreen.drawFrame(g,x,y,pages[runIndex],tiles[runIndex]);
                      }
                      else {
                         g.setColor(0x231200);
                         g.fillRect(x,y,GameScreen.tileSize,GameScreen.bandHeight);
                      }
                      --runRemainder;
                   }
                }
             }
    }
///////////////////////////////////////////////////////////////////////   
   protected static final int 
         T_ANIM             = 0, 
         T_TILEMAP          = 1, 
         T_INTERACTIVE      = 2, 
         T_POLYLINES        = 3;

   public static final byte MAP_RAW    = 0;
   public static final byte MAP_RUN_LENGTH  = 1;
}
