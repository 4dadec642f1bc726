/*
 * Sets up the first Melinda encounter. On spawn it places Melinda on the ground at a fixed offset
 * from the spawner position. If the editor holds a DataMarker named MelindaAlphaUrdMarker, it also
 * adds an Urd cutscene pony at that marker. Urd is kept in a field so that melindaDefeated can
 * destroy it and despawning can clear it. On defeat, the code returns to the main menu if the
 * combat tutorial episode key is set; otherwise it records the unlock meta key and shows an unlock
 * screen.
 */
package game.esoteric.scenarios;

import game.CutscenePony;
import game.Entity;
import game.Melinda;
import game.Player;
import game.WorldEditor;
import game.environment.World;
import game.esoteric.DataMarker;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import main.Main;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.PonyData;
import mechanics.editor.Placeable;

import menu.MainMenu;
import menu.UnlockScreen;

import util.V3D;

public class MelindaImplAlpha extends MelindaImpl {
    CutscenePony urd = null;

    public MelindaImplAlpha(ScenarioSpawner spawner) {
        super(spawner);

        // Runs after the superclass constructor, so this radius replaces any value set there.
        arenaRadius = 384;
    }

    @Override
    public void createPropsImpl(ArrayList<Entity> propObjects, V3D pos) {}

    @Override
    public void spawnImpl(ArrayList<Entity> scenarioObjects, V3D pos) {
        // The spawn point is pos offset by 136 on x and 256 on z. It goes through
        // World.me.getGroundV3D with the player's standard radius, pos.z() and the spawner's
        // section mask.
        Melinda m = new Melinda(World.me.getGroundV3D(pos.x() + 136.0, pos.y(), pos.z() + 256, Player.me.stdRadius, pos.z(),
            getSpawner().getSectionMask()), PonyData.MELINDA, this, true);
        m.setSectionMask(getSpawner().getSectionMask());
        m.setOrientation(V3D.NEG_X, V3D.Z, true);
        scenarioObjects.add(m);
        Placeable obj = WorldEditor.me.getObject("MelindaAlphaUrdMarker");
        // Urd is created only when the named object exists and is a DataMarker; otherwise urd
        // stays null and Melinda is spawned alone.
        if (obj instanceof DataMarker) {
            DataMarker marker = (DataMarker)obj;
            urd = new CutscenePony(marker.pos.clone(), PonyData.URD, null,
                marker.getXVector(), marker.getZVector(), false, false) {
                short age = 0;

                @Override
                public void step() {
                    // Alternate looking at Melinda and the player
                    setLookAt((Scene.currentStep % 400 < 200 ? m : Player.me).pos.clone().add(0, 0, -512), true, false);
                    // The head stays at -0.5 for the first 30 steps, then -0.1. age stops at 30,
                    // so the short cannot overflow.
                    if (age < 30) {
                        headRot.x(-0.5);
                        age++;
                    } else
                        headRot.x(-0.1);
                    super.step();
                }
            };
            urd.setSectionMask(getSpawner().getSectionMask());
            urd.hasShadow = false;
            scenarioObjects.add(urd);
        }
    }

    @Override
    public void despawning() {
        super.despawning();

        // Only the reference is dropped here; this method does not destroy the pony.
        urd = null;
    }
    
    @Override
    public void melindaDefeated() {
        // Nulling urd makes a repeated call skip this block, and the isDestroyed check avoids
        // destroying Urd twice.
        if (urd != null) {
            if (!urd.isDestroyed()) {
                urd.destroy();
            }
            urd = null;
        }
        super.melindaDefeated();
        if (GlobalKeys.hasKey("ep_combattutorial")) {
            MainMenu.gotoMainMenu();
        } else {
            // The unlock screen appears only when addMetaKey returns true.
            if (Main.stats.addMetaKey("unlock_combattutorial")) {
                UnlockScreen.showUnlockScreen(UnlockScreen.Category.EPISODE, "Combat Tutorial Replay");
            }
        }
    }
}
