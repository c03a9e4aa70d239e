/*
 * Checks how the game's start-up files are parsed: SMS and menu settings from sms.txt and
 * subChannels.txt, key and text sections from .ini files, and .pak entries read through
 * ResourceLoader's one-archive cache. A missing config file must load as empty or as defaults,
 * while a missing .pak entry makes loadBytes throw IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The files the game reads at start: sms.txt, subChannels.txt, nokia.ini and the .pak archives. */
public class ConfigTest {
    @Test
    public void smsConfigGivesLogosAboutLinesTheExtraEntryAndTheSmsOfMode1() {
        GameConfig.loadExtra("/bin/subChannels.txt");
        GameConfig.load("/bin/sms.txt");
        assertArrayEquals(new String[] {"/res/logo1.png", "/res/logo2.png"}, GameConfig.logoFiles);
        assertArrayEquals(new short[] {1500, 1500}, GameConfig.logoTimes);
        assertEquals("开发：机甲射击开发组\n客服电话：000-00000000\n版本：1.0", GameConfig.aboutUs);
        assertEquals("更多游戏", GameConfig.addMenuUrl);
        assertEquals("http://localhost/more", GameConfig.addMenuLinkUrl);
        assertEquals("10660000", GameConfig.smsPhoneNum);
        // Codes 1 and 3 give texts that differ only in 0100 and 0600.
        assertEquals("PDG01C0115S0100S01", GameConfig.buildSmsText((byte) 1));
        assertEquals("PDG01C0115S0600S01", GameConfig.buildSmsText((byte) 3));
    }

    @Test
    public void anotherModeSendsTheFirstSmsCommand() {
        GameConfig.load("/sms-mode2.txt");
        assertEquals(2, GameConfig.mode);
        assertEquals("AB12", GameConfig.buildSmsText((byte) 1));
        assertNull("no addMenu: four menu entries", GameConfig.addMenuUrl);
        assertEquals("two about lines", "x\ny", GameConfig.aboutUs);
    }

    @Test
    public void aMissingFileLoadsAsEmpty() {
        GameConfig.load("/bin/none.txt");
        assertEquals(0, GameConfig.mode);
        assertEquals("", GameConfig.aboutUs);
        assertNull(GameConfig.smsPhoneNum);
    }

    @Test
    public void deviceConfigReadsItsSectionAndKeepsDefaultsForTheRest() {
        // Values not set by the chosen section keep their defaults, as the empty title shows;
        // section 2 of the same file gives keyE -9 instead of -8.
        DeviceConfig keys = DeviceConfig.load("/keys.ini", 1);
        assertEquals(176, keys.width);
        assertEquals(-8, keys.keyE);
        assertEquals(320, keys.height);
        assertEquals(-7, keys.keyG);
        assertEquals("", keys.title);
        assertEquals("only its own section", -9, DeviceConfig.load("/keys.ini", 2).keyE);
        assertEquals("关于本游戏", DeviceConfig.load("/config/nokia.ini", 2).title);
        assertTrue(DeviceConfig.load("/config/nokia.ini", 4).text.startsWith("公元2150年"));
        // A missing .ini file gives a config of all defaults, such as height 320 and keyA -1.
        DeviceConfig missing = DeviceConfig.load("/config/none.ini", 1);
        assertEquals(320, missing.height);
        assertEquals(-1, missing.keyA);
    }

    @Test
    public void pakEntriesAreReadByNameAndAMissingOneFails() throws IOException {
        byte[] png = ResourceLoader.loadBytes("/res/menu/menu.pak", "menu.png");
        // 0x89 followed by 'P' begins the PNG signature.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        // Opening foe.pak replaces the cached menu.pak, so the next menu.pak read parses the
        // archive again and must yield the same bytes.
        ResourceLoader.loadBytes("/res/game/foe/foe.pak", "enemy1.jdoe");
        assertArrayEquals("another archive replaces the cached one", png, ResourceLoader.loadBytes("/res/menu/menu.pak", "menu.png"));
        try {
            ResourceLoader.loadBytes("/res/menu/menu.pak", "boss1.png");
            fail("menu.pak has no boss1.png");
        } catch (IOException expected) {
        }
        // After clear() nothing is cached, so the next read parses menu.pak afresh.
        ResourceLoader.clear();
        assertArrayEquals(png, ResourceLoader.loadBytes("/res/menu/menu.pak", "menu.png"));
    }
}
