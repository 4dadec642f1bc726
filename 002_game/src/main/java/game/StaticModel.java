package game;

import game.staticmodel.Static;

import graphics.Model;

import java.util.HashMap;

import util.Pair;

/**
 * This class is an interface with Static to make it easier for other classes to access the Static class
 */
public abstract class StaticModel {
    
    /** Toggle this manually in the source code to turn on or off printing of debug messages */
    final static boolean DEBUG = false;
    
    public final static Static.RenderMode BATCHED = Static.RenderMode.BATCHED;
    public final static Static.RenderMode FORWARD = Static.RenderMode.FORWARD;
    public final static Static.RenderMode VOLATILE = Static.RenderMode.VOLATILE;
    
    
    /** Information for keeping track of currently used model objects */
    static HashMap<String, Pair<Model, Integer>> staticModels = new HashMap<>();
    
    /** Returns a shared instance of Model.class for the given fileName and counts one more user of it.
     * After procuring a reference, be sure to release it with releaseStaticModel once you do not need it anymore. */
    public static Model procureStaticModel(String fileName) {
        // Models are shared per file name. Each procure must be matched by exactly one
        // releaseStaticModel.
        Pair<Model, Integer> record = staticModels.get(fileName);
        if (record != null) {
            record.b++;
            if (DEBUG && record.b > 1) System.out.println("Procured extra usage for " + fileName + ", new user count: " + record.b);
            return record.a;
        } else {
            // The first user loads the model; later users only increase the count.
            Model model = Model.getUnusedInstance(fileName, null, null, true);
            record = new Pair<>(model, 1);
            staticModels.put(fileName, record);
            if (DEBUG) System.out.println("Procured first usage for " + fileName);
            return model;
        }
    }
    
    /** Releases one usage of the given model; the model is forgotten when there is no further usage of it. */
    public static void releaseStaticModel(Model model) {
        // The lookup uses model.fname, so the model must have been procured under that same name.
        Pair<Model, Integer> record = staticModels.get(model.fname);
        if (record == null) {
            System.out.println("Releasing static model that has already been deleted.");
            return;
        }
        // An extra release is reported with a stack trace but still decrements the count; the
        // record is then removed below.
        if (record.b <= 0) {
            System.err.println("Warning: Releasing static model with no users...");
            (new Throwable()).printStackTrace();
        }
        record.b--;
        
        if (record.b <= 0) {
            // The last release clears isInUse and forgets the model, so the next procure loads a
            // fresh instance.
            model.isInUse = false;
            staticModels.remove(model.fname);
            if (DEBUG) System.out.println("Released last usage of " + model.fname + ", deleting.");
        } else {
            if (DEBUG) System.out.println("Released usage of " + model.fname + ", " + record.b + " users left.");
        }
    }

    /**
     * Removes the static model with that name from the tracked models, regardless of its user count.
     */
    public static void removeStaticModel(String fname) {
        // Drops tracking without touching isInUse. Later releases of that model only print a
        // message.
        staticModels.remove(fname);
    }
}
