/*
 * Draws a trade-show floor plan for one place with OpenGL ES 1.x and answers zoom, scroll and tap
 * queries against it. onSurfaceCreated reads the place's booths, their exhibitors and polygon
 * corners from the database and packs booth outlines, booth-number labels and an optional
 * background quad into one shared vertex and texture-coordinate buffer pair. onSurfaceChanged
 * fixes the zoom range and first view. onDrawFrame redraws from that buffer using the offset and
 * zoom fields, which zoomIn, zoomOut, scroll and animateTransition change. getBoothAt maps a
 * screen point back to map units and hit-tests the same booth vertices.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.talnora.android.followme.mblv2011.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLMapRenderer implements GLSurfaceView.Renderer {    
    
    /**
     * Hooks into the owning view: startAnimation and endAnimation bracket each animateTransition,
     * and zoomChanged fires after a surface change and after each animated zoom ends.
     */
    public interface DrawCallback {
        public void requestRedraw();
        public void startAnimation();
        public void endAnimation();
        public void zoomChanged();
    };
    private final DrawCallback owner;
    private final GLMap.Place place;
    private final Context context;
    /**
     * Exhibitor serverId whose booths are filled red; compared against each Booth's exhibitorIds.
     */
    String selectedExhibitor;
    HashSet<String> bookmarks;
    /**
     * Filled in by onSurfaceCreated when a booth rowid equals initialBoothId, so setInitialBooth
     * must be called before the surface is created.
     */
    Booth initialBooth;
    long initialBoothId;
    
    public void setSelectedExhibitor( String id ) {
        selectedExhibitor = id;
    }
    
    public void setInitialBooth( long booth ) {
        initialBoothId = booth;
    }
    
    public void setBookmarkedBooths(HashSet<String> bookmarks) {
        this.bookmarks = bookmarks;
    }
    
    public GLMapRenderer( Context ctx, DrawCallback owner, GLMap.Place place ) {
        this.owner = owner;
        this.place = place;
        context = ctx;
    }

    boolean drawBackground, firstAppearance;
    float maxZoomLevel, zoomLevel, minZoomLevel, mapWidth, mapHeight;
    FloatBuffer boothVerticies, boothTextureVerticies;
    GLTextures textures;
    GLFont helvetica;
    int helveticaVertexOffset, helveticaVertexCount;
    Collection<Booth> allBooths;
    /**
     * Scroll position in map units, applied after scaling; constrainMap keeps both at or below 0.
     */
    float offsetX, offsetY;
    private int width, height;
    public class Booth {
        /**
         * offset is the index of the booth's first vertex in the shared buffers; backgroundColor
         * is 0xRRGGBB, with -2 meaning "don't draw" and any other negative value meaning plain
         * grey.
         */
        int backgroundColor, offset, numberOfVerticies, rowid;
        public String number;
        public ArrayList<String> exhibitorIds;
        float minX, maxX, minY, maxY;
    }
    
    {
        // firstAppearance makes the first onSurfaceChanged choose the starting zoom and offset;
        // later size changes keep the user's view.
        zoomLevel = 1;
        minZoomLevel = 1;
        offsetX = 0;
        offsetY = 0;
        firstAppearance = true;
    }
    
    public void onDrawFrame(GL10 gl) {
        // Clear Screen And Depth Buffer
        gl.glClearColor(1f, 1f, 1f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        // Replace the current matrix with the identity matrix
        gl.glLoadIdentity();
        
        // Apply zoom and scroll offset
        gl.glScalef( zoomLevel, zoomLevel, 1f );
        // Scale comes before translate, so offsets are in map units: at zoom 2 an offset of -100
        // shifts the picture 200 pixels.
        gl.glTranslatef( offsetX, offsetY, -1f );
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        //draw background
        if( drawBackground ) {
            textures.setTexture("bg");
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glColor4f(1, 1, 1, 0);
            // The background quad sits after the booth corners and label vertices, and is drawn
            // before the place translate so it starts at the map origin.
            gl.glDrawArrays(GL10.GL_TRIANGLES, helveticaVertexOffset + helveticaVertexCount, 6);
        }
        
        gl.glTranslatef( -place.offsetX, -place.offsetY, 0 );
        textures.setTexture(R.drawable.default_booth);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        
        // Visible rectangle in map units, e.g. offsetX -100, zoom 2, width 800 gives l = 100 and r
        // = 500.
        float l = -offsetX, t = -offsetY, 
              r = l + width / zoomLevel, b = t + height / zoomLevel;
        
        // Draw booth verticies and edges
        for( Booth booth : allBooths ) {
            if( (booth.numberOfVerticies > 0) && (booth.minX < r) && (booth.maxX > l) || (booth.minY >= b) || (booth.maxY <= t) ) {
                boolean isSelectedExhibitor = false, isBookmarkedBooth = false;
                if( (selectedExhibitor != null) && ( booth.exhibitorIds != null ) ) {
                    for( String exhibitor : booth.exhibitorIds ) {
                        if( exhibitor.equals(selectedExhibitor) ) {
                            isSelectedExhibitor = true;
                            break;
                        }
                    }
                }
                if( (bookmarks != null) && ( booth.exhibitorIds != null ) ) {
                    for( String exhibitor : booth.exhibitorIds ) {
                        if( bookmarks.contains(exhibitor) ) {
                            isBookmarkedBooth = true;
                            break;
                        }
                    }
                }
                if( isSelectedExhibitor ) {
                    gl.glColor4f(0.8f, 0, 0, 0);
                }
                else if( isBookmarkedBooth ) {
                    gl.glColor4f(0.8f, 0.8f, 0, 0);
                }
                else if( booth.backgroundColor >= 0 ) {
                    // Unpacks 0xRRGGBB, e.g. 0xFF8000 gives red 1, green 128/255 ≈ 0.5, blue 0.
                    // Blending is off at this point, so the alpha of 0 does not hide the fill.
                    gl.glColor4f( (booth.backgroundColor>>16) / 255f, (booth.backgroundColor>>8 & 0xFF) / 255f, (booth.backgroundColor & 0xFF) / 255f, 0 );
                }
                else if( booth.backgroundColor == -2 ) continue;
                else gl.glColor4f(0.8f, 0.8f, 0.8f, 0);
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, booth.offset, booth.numberOfVerticies);
                
                // The black outline reuses the fill's vertices as a closed loop.
                gl.glColor4f(0, 0, 0, 1);
                gl.glDrawArrays(GL10.GL_LINE_LOOP, booth.offset, booth.numberOfVerticies);
            }
        }
        
        // Draw the text.
        gl.glEnable(GL10.GL_BLEND);                                                             // Enable blending
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);            // Texture function: Blend
        helvetica.set();                                                                        // Select the helvetica texture
        gl.glColor4f(1, 1, 1, 1);                                                               // White text
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);                                               // Additive blending
        // Label vertices start right after all booth corners, at helveticaVertexOffset.
        gl.glDrawArrays(GL10.GL_TRIANGLES, helveticaVertexOffset, helveticaVertexCount);         // Draw text
        gl.glDisable(GL10.GL_BLEND);                                                            // Disable blending
        
        // Disable the client state before leaving
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
    
    
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        // Smallest zoom that fits the whole map, e.g. an 800x480 surface and a 1600x1200 map give
        // min(0.5, 0.4) = 0.4.
        minZoomLevel = Math.min( (float)w/mapWidth, (float)h/mapHeight );
        
        if( firstAppearance ) {
            if( initialBooth != null ) {
                double bw = initialBooth.maxX - initialBooth.minX, bh = initialBooth.maxY - initialBooth.minY;
                // Zooms so the initial booth spans a quarter of the surface: a 50x40 booth on
                // 800x480 gives min(4, 3) = 3; the offsets then centre the booth.
                double z1 = ((double)w / bw) / 4, z2 = ((double)h / bh) / 4;
                zoomLevel = (float)Math.min(z1, z2);
                offsetX = (float)-((initialBooth.minX - place.offsetX - (w / zoomLevel)/2) + bw/2);
                offsetY = (float)-((initialBooth.minY - place.offsetY - (h / zoomLevel)/2) + bh/2 );
                constrainMap();
            } else {
                zoomLevel = minZoomLevel;
            }
            
            firstAppearance = false;
        }
        owner.zoomChanged();

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Pixel projection with the origin at the top left and y growing downward, so one map unit
        // is one pixel at zoom 1.
        gl.glOrthof(0, w, h, 0, 0, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Get the data to load
        Bitmap background = null;
        drawBackground = false;
        if( place.backgroundImageURL != null ) { 
             background = ImageCaching.imageForURL(context, place.backgroundImageURL, false);
             // Without a cached bitmap the background is neither drawn nor used to size the map.
             drawBackground = background != null;
        }
        SQLiteDatabase db = FMDatabase.getDatabase(context);
        Cursor boothsc = db.rawQuery(
                "SELECT rowid, number, backgroundColor " +
                "FROM booths " +
                "WHERE " + 
                "(type is null or type = 'booth') AND " +
                "placeId = ?", new String[] { Long.toString(place.id) });
        // Booths keyed by rowid, so the exhibitor and coordinate queries below can attach their
        // rows to the right Booth.
        HashMap<Integer, Booth> boothNumbers = new HashMap<Integer, Booth>();
        helveticaVertexCount = 0;
        while( boothsc.moveToNext() ) {
            Booth b = new Booth();
            b.rowid = boothsc.getInt(0);
            b.number = boothsc.getString(1);
            b.backgroundColor = boothsc.getInt(2);
            if( b.rowid == initialBoothId ) {
                initialBooth = b;
            } 
            // Each label character takes two triangles, six vertices, e.g. "12A" reserves 18.
            if( b.number != null ) helveticaVertexCount += b.number.length() * 6;
            boothNumbers.put(b.rowid, b);
        }
        boothsc.close();
        
     // Get the data to load
        Cursor exhibitorsc = db.rawQuery(
                "SELECT booths.rowid, exhibitors.serverId " +
                "FROM booths " +
                "INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " + 
                "INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId " + 
                "WHERE " + 
                "booths.placeId = ?", new String[] { Long.toString(place.id) });
        while( exhibitorsc.moveToNext() ) {
            // Exhibitor rows whose booth was left out by the type filter above find no Booth and
            // are skipped.
            Booth b = boothNumbers.get(exhibitorsc.getInt(0));
            if( b != null ) {
                if( b.exhibitorIds == null ) {
                    b.exhibitorIds = new ArrayList<String>();
                }
                b.exhibitorIds.add( exhibitorsc.getString(1) );
            }
        }
        exhibitorsc.close();
        
        
        // Setup the vertex buffer
        Cursor coordinatesc = db.rawQuery(
                "SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y FROM boothCoordinates " +
                "INNER JOIN booths ON booths.rowid = boothCoordinates.boothId " +
                "WHERE booths.placeId = ?", new String[] { Long.toString(place.id) });
        // Backgrounds are drawn as 1 rectangle
        // Text is as many characters as we have * two triangles points (6 coords) * 3 dimensions (x, y, z)
        int boothCoordinateCount = coordinatesc.getCount(), vert = 0;
        // Floats times 4 bytes: three components per booth corner and label vertex, plus 18 for
        // the six background vertices; the texture buffer below uses two components and 12.
        ByteBuffer vbb = ByteBuffer.allocateDirect( (boothCoordinateCount * 3 + helveticaVertexCount * 3 + 18) * 32 / 8 );
        vbb.order(ByteOrder.nativeOrder());
        boothVerticies = vbb.asFloatBuffer();
        vbb = ByteBuffer.allocateDirect( (boothCoordinateCount * 2 + helveticaVertexCount * 2 + 12) * 32 / 8 );
        vbb.order(ByteOrder.nativeOrder());
        boothTextureVerticies = vbb.asFloatBuffer();
        Booth lastBooth = null;
        // Each booth's coordinates must arrive as one consecutive run in polygon order. A change
        // of boothId, or the end of the rows, closes the previous booth.
        while( coordinatesc.moveToNext() || lastBooth != null ) {
            // A new run starts on the first row, on a change of boothId, and once after the last
            // row so the final booth is closed.
            if( coordinatesc.isAfterLast() || lastBooth == null || lastBooth.rowid != coordinatesc.getInt(0) ) {
                // Cleanup the last booth calculating the texture x,y
                if( lastBooth != null && lastBooth.numberOfVerticies > 0 ) {
                    float xrange = lastBooth.maxX - lastBooth.minX, yrange = lastBooth.maxY - lastBooth.minY;
                    for( int i = 0; i < lastBooth.numberOfVerticies; i++ ) {
                        float vx = boothVerticies.get( (i + lastBooth.offset) * 3);
                        float vy = boothVerticies.get( (i + lastBooth.offset) * 3 + 1);
                        // Texture coordinates stretch the booth's bounding box to 0..1, e.g. x
                        // from 10 to 30 puts a corner at x = 20 at 0.5. Absolute puts keep both
                        // buffers' positions at 0, which the GL pointers read from.
                        boothTextureVerticies.put( (i + lastBooth.offset) * 2, (vx - lastBooth.minX) / xrange);
                        boothTextureVerticies.put( (i + lastBooth.offset) * 2 + 1, (vy - lastBooth.minY) / yrange);
                    }
                }
                // Stops only after the final booth has been closed by the block above.
                if( coordinatesc.isAfterLast() ) break;
                try {
                     lastBooth = boothNumbers.get(coordinatesc.getInt(0));
                     if( lastBooth != null ) {
                         // vert counts floats, so dividing by 3 gives the vertex index this booth
                         // starts at.
                         lastBooth.offset = vert / 3;
                         lastBooth.minX = Float.MAX_VALUE;
                         lastBooth.minY = Float.MAX_VALUE;
                     }
                }
                catch (Exception e) { 
                    lastBooth = null;
                }
                
            }
            if( lastBooth != null ) {
                float x = coordinatesc.getFloat(1),
                    y = coordinatesc.getFloat(2);
                
                // The map extent is the largest corner coordinate seen in any booth.
                mapWidth = Math.max(mapWidth, x);
                mapHeight = Math.max(mapHeight, y);
                lastBooth.minX = Math.min(x, lastBooth.minX);
                lastBooth.minY = Math.min(y, lastBooth.minY);
                lastBooth.maxX = Math.max(x, lastBooth.maxX);
                lastBooth.maxY = Math.max(y, lastBooth.maxY);
                
                boothVerticies.put(vert, x);
                boothVerticies.put(vert+1, y);
                boothVerticies.put(vert+2, 0);
                vert += 3;
                lastBooth.numberOfVerticies++;
            } 
            
        }
        
        coordinatesc.close();
        
        
        allBooths = boothNumbers.values();
        
        helvetica = new GLFont(gl, context, R.drawable.helvetica, R.raw.helvetica);
        // Labels are written after space for every coordinate row, matching the reserved layout
        // and onDrawFrame's offsets.
        helveticaVertexOffset = boothCoordinateCount;
        // draw all booth numbers / labels
        int charCtr = 0;
        for( Booth b : allBooths ) {
            if( b.number != null ) {
                
                float bw = (b.maxX - b.minX), bh = (b.maxY - b.minY);
                helvetica.measureText(b.number, bh);
                
                // Label height fits the number inside the booth width, capped at half the booth
                // height.
                float h = helvetica.heightToFitTextInWidth(b.number, bw);
                h = Math.min(bh / 2, h);
                helvetica.drawText(gl, b.number, b.minX, b.minY, 0, h, 
                        boothVerticies, boothTextureVerticies, charCtr * 6 + helveticaVertexOffset);
                charCtr += b.number.length();
            }
        }
        
        if( background != null ) {
            int vertexOffset = boothCoordinateCount + helveticaVertexCount;
            // draw background image
            boothVerticies.put( vertexOffset * 3 + 0, 0);
            boothVerticies.put( vertexOffset * 3 + 1, 0);
            boothVerticies.put( vertexOffset * 3 + 2, 0);
            boothVerticies.put( vertexOffset * 3 + 3, 0);
            // Two triangles (0,0),(0,H),(W,0) and (0,H),(W,H),(W,0), with the bitmap size divided
            // by backgroundImageScale to get map units.
            boothVerticies.put( vertexOffset * 3 + 4, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 5, 0);
            boothVerticies.put( vertexOffset * 3 + 6, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 7, 0);
            boothVerticies.put( vertexOffset * 3 + 8, 0);
            boothVerticies.put( vertexOffset * 3 + 9, 0);
            boothVerticies.put( vertexOffset * 3 + 10, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 11, 0);
            boothVerticies.put( vertexOffset * 3 + 12, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 13, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 14, 0);
            boothVerticies.put( vertexOffset * 3 + 15, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put( vertexOffset * 3 + 16, 0);
            boothVerticies.put( vertexOffset * 3 + 17, 0);
            
            // Texture corners match the vertices above in the same order, spanning the whole
            // bitmap.
            boothTextureVerticies.put( vertexOffset * 2 + 0, 0);
            boothTextureVerticies.put( vertexOffset * 2 + 1, 0);
            boothTextureVerticies.put( vertexOffset * 2 + 2, 0);
            boothTextureVerticies.put( vertexOffset * 2 + 3, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 4, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 5, 0);
            boothTextureVerticies.put( vertexOffset * 2 + 6, 0);
            boothTextureVerticies.put( vertexOffset * 2 + 7, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 8, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 9, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 10, 1);
            boothTextureVerticies.put( vertexOffset * 2 + 11, 0);
        }
        
        // Configure the pointers to the vertexes and textures
        gl.glEnable(GL10.GL_DEPTH_BUFFER_BIT);
        // Both pointers stay bound for the surface's lifetime; onDrawFrame only picks ranges out
        // of them.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, boothVerticies);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, boothTextureVerticies);
        
        // Load the default booth texture
        textures = new GLTextures(gl, context);
        textures.add(R.drawable.default_booth);
        textures.add(R.drawable.highlighted_booth);
        if( background != null ) {
            textures.add("bg", background);
            float mw = background.getWidth() / place.backgroundImageScale,
                  mh = background.getHeight() / place.backgroundImageScale;
            // If the background reaches as far as the booths in either direction, its size
            // replaces the map size in both.
            if( mapWidth <= mw || mapHeight <= mh ) {
                mapWidth = mw;
                mapHeight = mh;
            }
        }
        // GLTextures gets every texture listed before this call uploads them.
        textures.loadTextures();
    }
    
    
    /**
     * Clamps the view to the map: offsets never go above 0, and the right and bottom edges stop at
     * the map size, e.g. mapWidth 1000, width 800, zoom 1, offsetX -500 gives a right edge of
     * 1300, so offsetX becomes -200. A map narrower than the view is pinned to offset 0.
     */
    private void constrainMap() {
        if( offsetX > 0 ) offsetX = 0;
        if( offsetY > 0 ) offsetY = 0;
        
        float mapX2 = -offsetX + (float)width / zoomLevel;
        if( mapX2 > mapWidth ) {
            if( (float)width / zoomLevel > mapWidth ) {
                offsetX = 0;
            } else {
                offsetX = -(mapWidth - (float)width / zoomLevel );
            }
        }
        float mapY2 = -offsetY + (float)height / zoomLevel;
        if( mapY2 > mapHeight ) {
            if( (float)height / zoomLevel > mapHeight ) {
                offsetY = 0;
            } else {
                offsetY = -( mapHeight - (float)height / zoomLevel );
            }
        }
    }
    
    
    public void zoomIn(float x, float y) {
        // Doubles the zoom and centres the tapped point: zoom 1, width 800, tap x 600 gives offset
        // -400, so at zoom 2 the view spans 400 to 800 with 600 in the middle. width / 4 is
        // integer division.
        float endOffsetX = offsetX - x / zoomLevel + width / 4 / zoomLevel;
        float endOffsetY = offsetY - y / zoomLevel + height / 4 / zoomLevel;
        float endZoomLevel = zoomLevel * 2;
        animateTransition(endOffsetX, endOffsetY, endZoomLevel);
    }
    
    private void animateTransition(float endOffsetX, float endOffsetY, float endZoomLevel) {
        // The goal is found by applying the end values and running constrainMap, then the start
        // values are restored for the interpolation.
        float startOffsetX = offsetX, startOffsetY = offsetY, startZoomLevel = zoomLevel;
        offsetX = endOffsetX;
        offsetY = endOffsetY;
        zoomLevel = endZoomLevel;
        
        constrainMap();
        
        // Goal offsets, we can't use variables to do this calculation since constrainMap may have changed them
        float goalOffX = offsetX, goalOffY = offsetY, goalZoomLevel = zoomLevel;
        offsetX = startOffsetX;
        offsetY = startOffsetY;
        zoomLevel = startZoomLevel;
        
        // Uses the calling thread's own running time, not wall-clock time, and spins on the
        // calling thread until it returns.
        long start = SystemClock.currentThreadTimeMillis();
        float duration = 300;
        owner.startAnimation();
        while( true ) {
            long t = SystemClock.currentThreadTimeMillis();
            float percentComplete = (t - start) / duration;
            // With a duration of 300 this returns after 90 ms of thread time, snapping to the
            // constrained goal and then telling the owner the zoom changed.
            if( percentComplete > 0.3f ) {
                owner.endAnimation();
                offsetX = goalOffX;
                offsetY = goalOffY;
                zoomLevel = goalZoomLevel;
                owner.zoomChanged();
                return;
            }
            offsetX = ( goalOffX - startOffsetX ) * percentComplete + startOffsetX;
            offsetY = ( goalOffY - startOffsetY ) * percentComplete + startOffsetY;
            zoomLevel = ( goalZoomLevel - startZoomLevel ) * percentComplete + startZoomLevel;
        }
    }

    public void zoomIn() {
        // Same as zoomIn(x, y) with the tap at the screen centre, which reduces to moving the
        // offset by width / (4 * zoomLevel).
        float endOffsetX = offsetX - width / 2 / zoomLevel + width / 4 / zoomLevel;
        float endOffsetY = offsetY - height / 2 / zoomLevel + height / 4 / zoomLevel;
        float endZoomLevel = zoomLevel * 2;
        
        animateTransition(endOffsetX, endOffsetY, endZoomLevel);
    }

    public boolean canZoomOut() {
        return zoomLevel > minZoomLevel;
    }
    
    /**
     * Halves the zoom but not below minZoomLevel and keeps the offsets, which animateTransition
     * then constrains; returns whether a zoom-out was started.
     */
    public boolean zoomOut() {
        if( zoomLevel > minZoomLevel ) {
            animateTransition(offsetX, offsetY, Math.max(minZoomLevel, zoomLevel / 2));
            return true;
        }
        return false;
    }
    
    public void zoomOutFully() {
        // Jumps straight to the minimum zoom with no animation; the offsets are left as they are.
        zoomLevel = minZoomLevel;
    }

    public void scroll(float x, float y) {
        // Converts a pixel drag to map units, e.g. 100 pixels at zoom 2 moves the offset by 50.
        offsetX -= x/zoomLevel;
        offsetY -= y/zoomLevel;
        constrainMap();
    }

    
    /**
     * Reports whether two segments cross: lines with zero length or with parallel directions give
     * false. Otherwise it intersects the infinite lines and accepts the point only if its
     * distances to each segment's ends add up to that segment's length within 0.00001. Example:
     * (0,0)-(2,0) and (1,-1)-(1,1) meet at (1,0), with 1 + 1 = 2 for both segments, so the result
     * is true.
     */
    private boolean linesIntersect(float p1x, float p1y, float p2x, float p2y, float p3x,float p3y, float p4x, float p4y) {
        if( p1x == p2x && p1y == p2y ) return false;
        if( p3x == p4x && p3y == p4y ) return false;
        
        float xD1 = p2x - p1x,
                xD2 = p4x - p3x,
                yD1 = p2y - p1y,
                yD2 = p4y - p3y,
                xD3 = p1x - p3x,
                yD3 = p1y-p3y;    
        
        float len1 = (float)Math.sqrt(xD1*xD1 + yD1*yD1), len2 = (float)Math.sqrt(xD2*xD2 + yD2*yD2);
        float dot = (xD1*xD2 + yD1*yD2), deg = dot/(len1*len2);

       //if abs(angle)==1 then the lines are parallel,
       //so no intersection is possible
       if(Math.abs(deg)==1 ) return false;

       // find intersection Pt between two lines
       float divisor = yD2*xD1 - xD2*yD1;
       // ua is the point's position along the first segment as a fraction of its length.
       float ua = (xD2*yD3 - yD2*xD3)/divisor;
       float ub = (xD1*yD3 - yD1*xD3)/divisor;
       float ptx = p1x + ua*xD1;
       float pty = p1y + ua*yD1;

       // find the two distances
       xD1 = ptx-p1x;
       xD2 = ptx-p2x;
       yD1 = pty-p1y;
       yD2 = pty-p2y;
       float segmentLen1 = (float)(Math.sqrt(xD1*xD1 + yD1*yD1) + Math.sqrt(xD2*xD2 + yD2*yD2));

       xD1 = ptx-p3x;
       xD2 = ptx-p4x;
       yD1 = pty-p3y;
       yD2 = pty-p4y;
       float segmentLen2 = (float)(Math.sqrt(xD1*xD1 + yD1*yD1) + Math.sqrt(xD2*xD2 + yD2*yD2));
       
       // if both equations are bound then they intersect

       return ( Math.abs(len1-segmentLen1 ) > 0.00001 || Math.abs(len2-segmentLen2) > 0.00001 ) ? false : true;
    }

    /**
     * Ray casting: a horizontal segment from the tap to x = 0 is tested against every edge of each
     * booth, and an odd number of crossings means the tap is inside. Returns the first booth that
     * contains the point, in allBooths order, or null.
     */
    public Booth getBoothAt(float x, float y) {
        // Booths are drawn translated by the place offsets, so the tap is moved back by them.
        x = x / zoomLevel - offsetX + place.offsetX;
        y = y / zoomLevel - offsetY + place.offsetY;
        for( Booth b : allBooths ) {
            if( b.numberOfVerticies > 0 ) {
                int intersections = 0;
                for( int i = 0; i<b.numberOfVerticies; i++ ) {
                    int ind1 = b.offset + i;
                            // The last corner connects back to the first, closing the polygon.
                            int ind2 = b.offset + (i + 1 == b.numberOfVerticies ? 0 : i + 1);
                    float x1 = boothVerticies.get( ind1 * 3),
                          y1 = boothVerticies.get( ind1 * 3 + 1),
                          x2 = boothVerticies.get( ind2 * 3),
                          y2 = boothVerticies.get( ind2 * 3 + 1);
                    if( linesIntersect(x, y, 0, y, x1, y1, x2, y2) ) intersections++;
                }
                if( intersections % 2 != 0) return b;
            }
        }
        return null;
    }
}
