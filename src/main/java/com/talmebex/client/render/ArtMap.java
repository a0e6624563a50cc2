package com.talmebex.client.render;

import com.talmebex.shared.Side;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

/**
 * Constants binding this client's types to the files under {@code assets/third_party/tiny_swords}.
 *
 * <p>Troops and defenders are reinterpretations of whichever existing unit or building art is
 * closest, not literal matches.
 */
public final class ArtMap {

    /** The root of the vendored pack, relative to the working directory. */
    public static final Path ROOT = Path.of("assets", "third_party", "tiny_swords");

    /** The terrain tileset: colour 1 is the grass this game plays on. */
    public static final String TILESET = "Terrain/Tileset/Tilemap_color1.png";

    public static final String SHADOW = "Terrain/Tileset/Shadow.png";

    public static final String DUST = "Particle FX/Dust_01.png";

    public static final String EXPLOSION = "Particle FX/Explosion_01.png";

    public static final String FIRE = "Particle FX/Fire_02.png";

    public static final String ARROW = "Units/Blue Units/Archer/Arrow.png";

    /** A strip of tree frames, {@link #TREE_FRAME_W} px wide each. */
    public static final String TREE = "Terrain/Resources/Wood/Trees/Tree1.png";

    public static final String BUSH = "Terrain/Decorations/Bushes/Bushe1.png";

    public static final String SHEEP = "Terrain/Resources/Meat/Sheep/Sheep_Idle.png";

    public static final String GOLD_PILE = "Terrain/Resources/Gold/Gold Resource/Gold_Resource.png";
    public static final String GOLD_STONE = "Terrain/Resources/Gold/Gold Stones/Gold Stone 3.png";

    public static final String WOOD = "Terrain/Resources/Wood/Wood Resource/Wood Resource.png";

    public static final String MEAT = "Terrain/Resources/Meat/Meat Resource/Meat Resource.png";

    /** A tree cell's width. */
    public static final int TREE_FRAME_W = 192;

    /**
     * The grass tile is the 64 by 64 cell whose top-left corner is at (64, 64) in the tileset.
     */
    private static final int GRASS_X = 64;

    private static final int GRASS_Y = 64;

    private static final int TILE = 64;

    /** Frame counts and pixel dimensions are per-sheet constants, not stored separately here. */
    public record UnitArt(String folder, String walkFile, String attackFile,
                          int fps, int footFromBottom, double scale) {
    }

    /**
     * @param footFromBottom where the building's ground line sits, in pixels above the bottom of
     *                       the image
     */
    public record BuildingArt(String file, int footFromBottom, double scale) {
    }

    private ArtMap() {
    }

    public static UnitArt unit(TroopType type) {
        // The switch has no default, so a new TroopType will not compile until it gets art here.
        return switch (type) {
            case MILITIA -> // knife-run reads as a light skirmisher
                    new UnitArt("Pawn", "Pawn_Run Knife.png", "Pawn_Interact Knife.png", 10, 56, 0.5);
            case FOOTMAN -> // the pack's melee warrior
                    new UnitArt("Warrior", "Warrior_Run.png", "Warrior_Attack1.png", 10, 55, 0.55);
            case SCOUT -> // a lone worker sprinting
                    new UnitArt("Pawn", "Pawn_Run.png", "Pawn_Interact Knife.png", 16, 56, 0.44);
            // the pack has no bird, so GRIFFIN shares the archer's art
            case ARCHER, GRIFFIN ->
                    new UnitArt("Archer", "Archer_Run.png", "Archer_Shoot.png", 10, 56, 0.5);
            // footFromBottom is 122 here against about 56 elsewhere. It is set per sheet, not
            // shared.
            case KNIGHT -> // the lancer plays the heavy cavalry
                    new UnitArt("Lancer", "Lancer_Run.png", "Lancer_Right_Attack.png", 10, 122, 0.6);
            case SAPPER -> // a worker swinging a pickaxe
                    new UnitArt("Pawn", "Pawn_Run Pickaxe.png", "Pawn_Interact Pickaxe.png", 10, 56, 0.5);
            case RAM -> // a pawn carrying wood stands in for a siege ram
                    new UnitArt("Pawn", "Pawn_Run Wood.png", "Pawn_Interact Hammer.png", 8, 56, 0.68);
        };
    }

    public static BuildingArt building(TowerType type) {
        return switch (type) {
            // WALL, ARROW_TOWER and FIRE_POT share Tower.png with the same foot and scale, so they
            // are drawn identically.
            case BARRACKS ->
                    new BuildingArt("Barracks.png", 11, 0.5);
            case WALL -> // the shared tower base, drawn alone
                    new BuildingArt("Tower.png", 26, 0.5);
            case ARROW_TOWER ->
                    new BuildingArt("Tower.png", 26, 0.5);
            case BALLISTA ->
                    new BuildingArt("Archery.png", 16, 0.5);
            case BOLAS ->
                    new BuildingArt("House2.png", 19, 0.55);
            case FIRE_POT ->
                    new BuildingArt("Tower.png", 26, 0.5);
            case WINDLASS ->
                    new BuildingArt("Monastery.png", 10, 0.42);
            case CAULDRON ->
                    new BuildingArt("House1.png", 19, 0.55);
        };
    }

    /**
     * For example, Side.A with FOOTMAN walking gives Units/Blue Units/Warrior/Warrior_Run.png.
     */
    public static String unitPath(Side side, UnitArt art, boolean walking) {
        String file = walking ? art.walkFile() : art.attackFile();
        return "Units/" + colour(side) + " Units/" + art.folder() + "/" + file;
    }

    /**
     * file is a BuildingArt.file(). For example, any side but A with BARRACKS gives Buildings/Red
     * Buildings/Barracks.png.
     */
    public static String buildingPath(Side side, String file) {
        return "Buildings/" + colour(side) + " Buildings/" + file;
    }

    /** One of the numbered loose rock decorations. */
    public static String rock(int number) {
        // number is not checked here. Background only asks for 1 to 4.
        return "Terrain/Decorations/Rocks/Rock" + number + ".png";
    }

    /**
     * The plain grass tile cut out of the terrain tileset.
     */
    public static BufferedImage grassTile(BufferedImage sheet) {
        // The subimage shares the sheet's pixels. A sheet smaller than 128 by 128 makes
        // getSubimage throw.
        return sheet.getSubimage(GRASS_X, GRASS_Y, TILE, TILE);
    }

    /** The pack tints the same art blue/red per side. */
    private static String colour(Side side) {
        // Any side other than Side.A is drawn red.
        return side == Side.A ? "Blue" : "Red";
    }
}
