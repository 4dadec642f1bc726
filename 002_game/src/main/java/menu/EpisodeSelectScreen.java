/*
 * Builds a list of the episodes whose requirement keys are all present in the player's meta keys,
 * shows one button per episode plus a tall go-back button beside the list, and starts the chosen
 * episode on release. A background thread reads each episode's logo file into a BufferedImage
 * under a shared lock and marks each index as loaded, in list order. Render later takes that image
 * on the GL thread, uploads it as a texture once, and draws it with the episode's description in a
 * panel beside the list. The file, image and texture arrays are all indexed by an episode's list
 * position, which episodeToIndex maps back from an Episode, and destroy stops the loader loop and
 * frees uploaded textures.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import game.Root;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import main.GameStateManager;
import main.Main;

import mechanics.Episode;

import util.Compass;

/**
 * Menu for selecting an entry point into the game, i.e. a level select menu.
 **/
public class EpisodeSelectScreen extends ScrollingMenuScreen<Episode, Configurable> {
    /**
     * Spans the full height of the visible list so it sits beside every row; moving left returns
     * to the row at the preferred Y, clamped to the last episode when the list is shorter, and
     * goes nowhere when no episode is unlocked.
     */
    private Selectable<Object> cancelButton = new Selectable<Object> (null, 576, yOffset, 32, buttonHeight*maxButtonsV) {
        public Selectable<?> left () {return scrollingList.isEmpty() ? null : scrollingList.get(Math.min(getPreferredY(), scrollingList.size()-1));}

        // Acts only if the release happens while the pointer is still over the button, then leaves
        // through escape.
        public boolean primaryRelease (boolean mouse, boolean isStillHighlighted) {
            if (!isStillHighlighted) return false;
            escape(mouse);
            return true;
        }

        // Highlighting the go-back button leaves the preferred row unchanged, so moving left
        // afterward returns to the episode that was last highlighted.
        public void highlight () {highlight = this;}
    };
    /**
     * Maps each listed episode to its position, which indexes the file, image and texture arrays
     * below.
     */
    private HashMap<Episode, Integer> episodeToIndex;

    /**
     * The loader thread checks this before each image, and it is volatile so that clearing it from
     * destroy on another thread is seen and ends the loop early; the thread also clears it when it
     * finishes.
     */
    private volatile boolean imageLoaderRunning;
    /**
     * Guards images and imageLoaded, which the loader thread writes and render reads.
     */
    private Object imageLoaderLock = new Object();
    private Thread imageLoader;
    /**
     * Logo file per episode index, or null when the episode folder has no logo in any supported
     * extension.
     */
    private File[] imageFiles;
    /**
     * Set by the loader once an index has been attempted, even when no image resulted, so render
     * can tell "not read yet" apart from "no logo".
     */
    private boolean[] imageLoaded;
    private BufferedImage[] images;
    /**
     * Used only by render; true once an upload has been attempted for an index, whether or not a
     * texture was made.
     */
    private boolean[] textureLoaded;
    private Tex[] textures;

    public EpisodeSelectScreen (MenuMan menuMan) {
        super(menuMan, 64, 80, 320, 48);
        // Must be true before the loader starts, since its loop condition checks it on the first
        // pass.
        imageLoaderRunning = true;

        ArrayList<Episode> eps = Episode.loadEpisodes();
        Iterator<Episode> it = eps.iterator();
        // Drops any episode with at least one requirement key missing from the player's meta keys;
        // an episode with null requirements is always kept, and removal goes through the iterator
        // so the list can shrink while it is walked.
        while (it.hasNext()) {
            Episode ep = it.next();
            if (ep.requirements != null) {
                for (String req : ep.requirements) {
                    if (!Main.stats.metaKeySet.contains(req)) {
                        it.remove();
                        // One missing key is enough, and the break also prevents a second remove
                        // on the same element, which the iterator would reject.
                        break;
                    }
                }
            }
        }

        episodeToIndex = new HashMap<> ();
        // The per-episode arrays are sized after filtering so their indices match list positions.
        imageFiles = new File[eps.size()];
        images = new BufferedImage[eps.size()];
        imageLoaded = new boolean[eps.size()];
        textures = new Tex[eps.size()];
        textureLoaded = new boolean[eps.size()];
        for (int i = 0; i < eps.size(); i ++) {
            Episode ep = eps.get(i);
            episodeToIndex.put(ep, i);
            scrollingList.add(episodeItem(i, ep));
            // Picks the first extension, in the order of the extension array, for which a file
            // named logo plus that extension exists in the episode folder.
            for (int j = 0; j < BufferedImageUtil.IMAGE_FILE_EXTENSIONS.length; j ++) {
                File f = new File(ep.folder, "logo"+BufferedImageUtil.IMAGE_FILE_EXTENSIONS[j]);
                if (f.exists()) {
                    imageFiles[i] = f;
                    break;
                }
            }
        }
        // With nothing unlocked, the go-back button is the only place the highlight can go.
        if (scrollingList.isEmpty()) highlight = cancelButton;
        else highlight = scrollingList.get(0);

        imageLoader = new Thread("Episode-image-loader") {
            public void run () {
                // Loads in list order; stopping early leaves the later indices with imageLoaded
                // false, so render never uploads them.
                for (int i = 0; i < imageFiles.length && imageLoaderRunning; i ++) {
                    BufferedImage img;
                    if (imageFiles[i] == null) img = null;
                    else {
                        try {
                            img = BufferedImageUtil.read(imageFiles[i]);
                        } catch (IOException err) {
                            img = null;
                            System.err.println("Warning: Failed to read episode logo image "+imageFiles[i]);
                            err.printStackTrace();
                        }
                    }
                    // Image and flag are written together under the lock so render never sees the
                    // flag set without its image.
                    synchronized (imageLoaderLock) {
                        images[i] = img;
                        imageLoaded[i] = true;
                    }
                }
                imageLoaderRunning = false;
                System.out.println("Episode image loader stopped.");
            }
        };
        imageLoader.start();
    }

    /**
     * Creates the button for the episode at index; y is passed as -1 because the position comes
     * from y(), which follows the scroll offset.
     */
    private Selectable<Episode> episodeItem (int index, Episode ep) {
        return new Selectable<Episode> (ep, xOffset, -1, buttonWidth, buttonHeight) {
            public Selectable<Episode> up () {return element(index-1);}
            public Selectable<Episode> down () {return element(index+1);}
            public Selectable<?> right () {return cancelButton;}

            // With scroll 3, index 5 sits at yOffset + 2*buttonHeight.
            public int y () {return yOffset+buttonHeight*(index-scroll);}

            // Starts the episode only when released over the same button.
            public boolean primaryRelease (boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                MenuMan.playConfirm();
                Audio.stopMusic(0);
                GameStateManager.setLoadTextureOverride(GFX.texOrNull(thing.loadTexture));
                menuMan.goBackAndLoadSaveState(thing.createSaveState());
                return true;
            }

            // Highlighting also switches the current episode player and records this row as
            // preferred, so the go-back button's left returns here; scrollTo keeps the row in
            // view.
            public void highlight () {
                Root.setCurrentEpisodePlayer(thing.player);
                setPreferredY(index);
                highlight = this;
                scrollTo(index);
            }
        };
    }

    /**
     * The go-back button calls this too, so both ways out show a newly created root menu.
     */
    protected void escape (boolean mouse) {
        menuMan.showMenu(menuMan.createRootMenu(), mouse);
        MenuMan.playBack();
    }

    public void render (GL2 gl, float interp) {
        super.render(gl, interp);

        // Heading drawn as an outline: four copies in a lighter tint at offsets of 3 around (3,0),
        // then the skin color on top at (3,0); a skin component of 0.4 gives an outline of 1 - 0.2
        // = 0.8.
        String name = text("New Game", null);
        int txOffset = xOffset+4;
        int tyOffset = buttonHeight/2 + (int) (dueDate96.getFont().getSize()*.44f);
        gl.glPushMatrix();
        gl.glTranslatef(txOffset, tyOffset, 0);
        // Y is flipped because the text renderer draws upward while menu rows grow downward.
        gl.glScalef(1, -1, 0);
        dueDate96.begin3DRendering();
        dueDate96.setColor(1.0f-menuMan.skin[0]/2.0f, 1.0f-menuMan.skin[1]/2.0f, 1.0f-menuMan.skin[2]/2.0f, 1.0f);
        dueDate96.draw3D(name, 3, -3, 0, 0.5f);
        dueDate96.draw3D(name, 3, 3, 0, 0.5f);
        dueDate96.draw3D(name, 0, 0, 0, 0.5f);
        dueDate96.draw3D(name, 6, 0, 0, 0.5f);
        dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1.0f);
        dueDate96.draw3D(name, 3, 0, 0, 0.5f);
        dueDate96.end3DRendering();
        gl.glPopMatrix();

        MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
        gl.glColor3f(1, 1, 1);
        gl.glPushMatrix();
        // After the 90-degree rotation, drawIcon's first coordinate runs along the button's height
        // and the icon extends toward smaller x, hence the extra +24; for width 32 the icon spans
        // x+4 to x+28, centered.
        gl.glTranslated(cancelButton.x()+(cancelButton.width()-24)/2+24, 0, 0);
        gl.glRotated(90, 0, 0, 1);
        MenuMan.drawIcon(gl, cancelButton.y()+cancelButton.height()-28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
        gl.glPopMatrix();
        // Buttons only for the visible rows, from scroll up to maxButtonsV rows or the end of the
        // list.
        for (int i = scroll, y = 0; i < scrollingList.size() && y < maxButtonsV; i ++, y ++) {
            Selectable<Episode> cs = scrollingList.get(i);
            MenuMan.drawButton(gl, cs == highlight, mouseHover, false, xOffset, yOffset+y*buttonHeight, buttonWidth, buttonHeight);
        }

        // Render information about the selected episode
        if (highlight != null && highlight.thing instanceof Episode) {
            // The info panel fills the space between the list and the go-back button, with a
            // 12-unit gap on each side.
            int x0 = xOffset+buttonWidth+12;
            int y0 = yOffset;
            int w = (cancelButton.x()-x0-12);
            int h = maxButtonsV*buttonHeight;
            MenuMan.drawButton(gl, false, false, false, x0, y0, w, h);

            int index = episodeToIndex.get(highlight.thing);
            // The upload happens here because GL calls use the gl passed to render; it runs at
            // most once per index, once the episode is highlighted and its image is ready.
            if (!textureLoaded[index]) {
                boolean loaded;
                BufferedImage image;
                synchronized (imageLoaderLock) {
                    loaded = imageLoaded[index];
                    image = images[index];
                    // The image is taken out of the shared array, so it is uploaded once and the
                    // array stops holding it.
                    images[index] = null;
                }
                // If the loader has not reached this index yet, nothing is marked, and the check
                // repeats next frame.
                if (loaded) {
                    if (image != null) {
                        String iName = imageFiles[index].toString();
                        image = BufferedImageUtil.ensureSupported(iName, image);
                        int internalFormat = BufferedImageUtil.getGLInternalFormat(iName, image);
                        int transferFormat = BufferedImageUtil.getGLTransferFormat(iName, image);
                        int componentCount = GLBuffers.componentCount(transferFormat);
                        int[] texId = new int[1];
                        gl.glGenTextures(1, texId, 0);
                        gl.glBindTexture(GL2.GL_TEXTURE_2D, texId[0]);
                        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
                        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
                        // Texture size is rounded up to powers of two: a 300 by 100 logo gets a
                        // 512 by 128 texture with the image in a corner, while Tex keeps both
                        // sizes.
                        int tw = GLBuffers.getNextPowerOf2(image.getWidth());
                        int th = GLBuffers.getNextPowerOf2(image.getHeight());
                        // Byte count assumes one byte per component, matching GL_UNSIGNED_BYTE.
                        byte[] pixels = new byte[componentCount*image.getWidth()*image.getHeight()];
                        image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), pixels);
                        if (tw == image.getWidth() && th == image.getHeight()) gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, tw, th, 0, transferFormat, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
                        else {
                            // Allocates the padded texture zero-filled, then copies the image into
                            // its corner at 0,0.
                            gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, tw, th, 0, transferFormat, GL2.GL_UNSIGNED_BYTE, ByteBuffer.allocate(tw*th*componentCount));
                            gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, image.getWidth(), image.getHeight(), transferFormat, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
                        }
                        gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
                        textures[index] = new Tex("Logo", texId, GL2.GL_TEXTURE_2D, image.getWidth(), image.getHeight(), 1, tw, th, 1);
                    }
                    // Marked even when there was no image, so a missing logo is not retried.
                    textureLoaded[index] = true;
                }
            }
            float textHeight = 0;
            if (textureLoaded[index] && textures[index] != null) {
                // Draw scaled properly into the menu space
                Tex tex = textures[index];
                float s;
                // Fits the logo while keeping its aspect ratio: it scales by width when the logo
                // is relatively wider than the panel, else by height. For a 200x100 logo in a
                // 300x300 panel, 200*300 > 300*100, so s = 1.5 and the logo is drawn 150 high.
                if (tex.width*h > w*tex.height) s = (float) w/tex.width;
                else s = (float) h/tex.height;
                gl.glColor3f(1, 1, 1);
                // The scaled logo height pushes the description below the logo.
                textHeight = tex.height*s;
                GFX.drawTexture(tex, 0, x0, y0, 0, 3, s, s, 0);
            }

            // Render episode description
            GLTextRenderer font = GFX.gfx.polyglott32;
            // The wrap width is doubled because the text is drawn at half scale.
            String[] lines = font.split(((Episode) highlight.thing).description, (w-16)*2.0f);

            font.setColor(1, 1, 1, 1);
            font.begin();
            // Anchored midway between the logo's bottom and the panel's bottom: with h 288 and a
            // logo 150 high, that is y0 + 219.
            font.draw(lines, x0+8, y0+(h+textHeight)/2, Compass.WEST, 0.5f);
            font.end();
        }

        txOffset = 16;
        tyOffset = buttonHeight/2 + kirsty48.getFont().getSize()/5;
        int txBorder = 16;
        gl.glPushMatrix();
        gl.glTranslatef(txOffset, tyOffset, 0);
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        // Titles for the same visible rows as the buttons, shortened by fitWidth to the button
        // width minus the left offset and right border; y is negated because of the flip.
        for (int i = scroll, row = 0; i < scrollingList.size() && row < maxButtonsV; i ++, row ++) {
            String epName = scrollingList.get(i).thing.title;
            kirsty48.draw3D(MenuMan.fitWidth(kirsty48, epName, buttonWidth-txOffset-txBorder, 0.5), xOffset, -yOffset-buttonHeight*row, 0, 0.5f);
        }
        kirsty48.end3DRendering();
        gl.glPopMatrix();

        tyOffset = kirsty48.getFont().getSize()/5;
        gl.glPushMatrix();
        // The Go Back label runs along the tall button, rotated like the icon.
        gl.glTranslated(cancelButton.x(),cancelButton.y(),0);
        gl.glTranslatef(tyOffset, 9, 0);
        gl.glRotated(90, 0, 0, 1);
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        kirsty48.draw3D(text("Go Back", null), 0, 0, 0, 0.5f);
        kirsty48.end3DRendering();
        gl.glPopMatrix();

        String str;
        // The message appears only when the filtered list is empty, with a dimmed band drawn
        // behind it.
        if (scrollingList.isEmpty()) str = text("NoEpisodesText", "No episodes are available!");
        else str = null;
        if (str != null) {
            tyOffset = kirsty48.getFont().getSize()/5;
            // getBounds measures at full size and the text is drawn at half scale, so tw is the
            // drawn width and tw/2 is half of it; the band reaches pad beyond each side.
            int tw = (int) (kirsty48.getBounds(str).getWidth()/2);
            int bh = 16;
            int midx = xOffset+224;
            int midy = (yOffset+buttonHeight*maxButtonsV)/2;
            int pad = 42;

            gl.glColor4f(0, 0, 0, .5f);
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glVertex2f(midx-tw/2-pad, midy-bh+tyOffset);
            gl.glVertex2f(midx-tw/2-pad, midy+bh+tyOffset);
            gl.glVertex2f(midx+tw/2+pad, midy-bh+tyOffset);
            gl.glVertex2f(midx+tw/2+pad, midy+bh+tyOffset);
            gl.glEnd();

            gl.glPushMatrix();
            gl.glTranslated(midx-tw/2, midy+tyOffset, 0);
            gl.glTranslatef(0, tyOffset, 0);
            gl.glScalef(1, -1, 0);
            kirsty48.setColor(1, 1, 1, 1);
            kirsty48.begin3DRendering();
            kirsty48.draw3D(str, 0, 0, 0, 0.5f);
            kirsty48.end3DRendering();
            gl.glPopMatrix();
        }
    }

    public void putSelectables (ArrayList<Selectable<?>> buf) {
        super.putSelectables(buf);
        buf.add(cancelButton);
    }

    /**
     * Clearing the flag ends the loader loop after its current image; only textures that were
     * actually uploaded are non-null and freed.
     */
    public void destroy () {
        imageLoaderRunning = false;
        for (int i = 0; i < textures.length; i ++) {
            if (textures[i] != null) textures[i].destroy();
        }
    }
}
