package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A sprite whose data is a resource of its own, not an entry of a .pak archive.
 */
public class BaseScreen extends ActorSprite {
    /** Empty until setSpriteSet. */
    public BaseScreen() {
    }

    public BaseScreen(String dataPath, String imagePath) {
        setSpriteSet(dataPath, ResourceLoader.loadImage(imagePath));
    }

    public void setSpriteSet(String dataPath, Image image) {
        load(GameConfig.readResourceBytes(dataPath), image);
    }
}
