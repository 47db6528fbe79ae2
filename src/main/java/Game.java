import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends FullCanvas implements Runnable {
    public static long frameCount;
    public static Random random = new Random();
    public static boolean firstLaunch = false;
    public static int imageCount = 0;
    public static Image[] images;
    public static boolean[] needImage;
    public static int[][][][] tables;
    public static String[][] texts;
    public static short[][] glyphPixels;
    public static int[] glyphSheetWidths;
    public static CardStack currentScreen = null;
    public static CardStack overlay = null;
    public static long lastAnimTime;
    public static byte selectedSign = -1;
    public static byte subStep = 0;
    public int textIndex;
    public static String[] slotNames = null;
    public static String[] slotLabels = null;
    public static String profileName = "#";
    public static String birthDate;
    public static String birthTime;
    public static byte userSign = -1;
    public static byte userAscendant = -1;
    public static byte slotIndex = -1;
    public static String partnerName = "#";
    public static String partnerBirthDate;
    public static String partnerBirthTime;
    public static String partnerPhone = "";
    public static byte partnerSunSign = -1;
    public static byte partnerAscendant = -1;
    public static byte partnerSlot = -1;
    public static String savedName = "#";
    public static String savedBirthDate;
    public static String savedBirthTime;
    public static String savedPhone = "";
    public static byte compatScore = -1;
    public static byte ascendantScore = -1;
    public static boolean isPartnerMode = false;
    public static boolean fromOwnProfile = true;
    public static int selectedType = -1;
    public static int[] buttonX = {78, 60, 80, 59, 70};
    public static int[] buttonY = {15, 32, 64, 86, 102};
    public static final Rect bottomRect = new Rect(18, 106, 110, 117);
    public static final Rect topRect = new Rect(18, 16, 110, 102);
    public static final Rect centerRect = new Rect(18, 60, 110, 60);
    public static final Rect screenRect = new Rect(0, 0, 128, 117);
    public static byte[][] pairOffsets = {
        {0, 1, 2, 3},
        {1, 4, 5, 6},
        {2, 5, 7, 8},
        {3, 6, 8, 9}
    };
    public static byte[] signBoundaries = {19, 20, 21, 22, 22, 22, 22, 21, 21, 19, 18, 20};
    public static byte[] letterSpacing = {0, 4, 4};
    public static byte[] offsetX = {0, 3, 3};
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static String resourcePath;
    public static InputStream resourceStream = null;
    public static int textCount = 0;
    public static long[] textOffsets;
    public static String dataPath;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static int headerSize;
    public static int[] resourceSizes;
    public static Sound sound = null;
    public static int currentSound = -1;
    public static byte[][] soundData;
    public static int pendingSound = -1;
    public static boolean musicOn = false;
    public static Rect fromRect;
    public static Rect toRect;
    public static int nextState = -199;
    public static long stateStartTime = 0L;
    public static int[] easeTable = {1, 3, 7, 13, 27, 50, 78, 92, 98, 100};
    public static int easeSteps = 10;
    public static long hideTime = 0L;
    public static long pausedDuration = 0L;
    private static int[] glyphCounts = {0, 0, 0, 0};
    private static byte[][] glyphWidths = {null, null, null, null};
    private static short[][] glyphOffsets = {null, null, null, null};
    public static long frameStart;
    public static int keyLockCount = 0;
    public static int prevKeys = 0;
    public static int pressedKeys = 0;
    public static int keyState = 0;
    private static int releasedKeys = 0;
    public static int screenMode = 255;
    public static boolean paused = false;
    public static boolean timingEnabled = true;
    private static long framesPerSecond = 0L;
    private static long fpsElapsed = 0L;
    private static long fpsLastTime = System.currentTimeMillis() - 100L;

    public static final void loadIndex(String path) {
        dataPath = path;
        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            headerSize = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            stream.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    public static final int randomInt(int upperBound) {
        if (upperBound == 0) {
            return 0;
        }
        return random.nextInt() % upperBound;
    }

    public final CardStack createIcon(int iconIndex, int screen) {
        Rect rect = new Rect(10, 37, 119, 91);
        if (screen == -2) {
            rect = new Rect(0, 0, 128, 128);
        }
        int[] iconIndices = {iconIndex, -1, -1, -1};
        CardStack stack = new CardStack(screenRect, screen, "", 'i');
        stack.addItem(new Sprite(stack, rect, "", iconIndices, '\u0007', 0, 4));
        return stack;
    }

    public final CardStack createDialog(String title, String body, Rect area, int alignment, int screen, char kind) {
        int[] imageIds = {-1, -1, -1, -1};
        if (area == null) {
            area = new Rect(currentScreen.area);
        }
        CardStack stack = new CardStack(area, screen, title, kind);
        imageIds[0] = 15;
        if (screen == 73) {
            imageIds[1] = 17 + selectedSign;
            Rect rect = new Rect(0, 9, 23, 33);
            Sprite iconSprite = new Sprite(stack, rect, "", imageIds, '\u0007', 0, alignment);
            iconSprite.selectable = false;
            stack.addItem(iconSprite);
        } else if (screen != 71 && screen != 70) {
            if (screen == 76) {
                imageIds[1] = 35 + compatScore;
                Rect rect = new Rect(60, 42, 83, 66);
                Sprite iconSprite = new Sprite(stack, rect, "", imageIds, '\u0007', 0, alignment);
                iconSprite.selectable = false;
                stack.addItem(iconSprite);
                imageIds[1] = 17 + partnerSunSign;
                rect.translate(0, 33);
                Sprite signSprite = new Sprite(stack, rect, "", imageIds, '\u0007', 0, alignment);
                signSprite.selectable = false;
                stack.addItem(signSprite);
                body = new StringBuffer().append(texts[15][0]).append("\r\n").append("^   ").append(savedName).append("\r\n")
                        .append("\r\n").append("#").append(texts[22][0]).append("\r\n").append("^   ")
                        .append(texts[57][compatScore]).append("\r\n").append("   ")
                        .append(ascendantScore < 0 ? " " : texts[57][ascendantScore])
                        .append("\r\n").append("\r\n").append(texts[16][0]).append("\r\n").append("^   ")
                        .append(texts[56][partnerSunSign]).append("\r\n").append(texts[17][0]).append("\r\n").append("^   ")
                        .append(partnerAscendant < 0 ? " n /a" : texts[56][partnerAscendant]).append("\r\n").append("\r\n").append("#")
                        .append(texts[29][0]).append("\r\n").append("^   ").append(savedPhone.length() == 0 ? " n /a" : savedPhone)
                        .append("\r\n").append("\r\n").append(texts[18][0]).append("\r\n").append("^   ").append(savedBirthDate)
                        .append("\r\n").append(texts[19][0]).append("\r\n").append("^   ")
                        .append(savedBirthTime.compareTo("") == 0 ? " n /a" : savedBirthTime).append("\r\n").toString();
            } else if (screen == 77) {
                Rect rect = new Rect(60, 31, 83, 55);
                imageIds[1] = 17 + userSign;
                Sprite iconSprite = new Sprite(stack, rect, "", imageIds, '\u0007', 0, alignment);
                iconSprite.selectable = false;
                stack.addItem(iconSprite);
                body = new StringBuffer().append(texts[15][0]).append("\r\n").append("^   ").append(profileName).append("\r\n")
                        .append("\r\n").append(texts[16][0]).append("\r\n").append("^   ").append(texts[56][userSign])
                        .append("\r\n").append(texts[17][0]).append("\r\n").append("^   ").append(texts[56][userAscendant])
                        .append("\r\n").append("\r\n").append(texts[18][0]).append("\r\n").append("^   ").append(birthDate)
                        .append("\r\n").append(texts[19][0]).append("\r\n").append("^   ").append(birthTime).toString();
            }
        } else {
            imageIds[1] = 35 + compatScore;
            Rect rect = new Rect(0, 9, 23, 33);
            Sprite iconSprite = new Sprite(stack, rect, "", imageIds, '\u0007', 0, alignment);
            iconSprite.selectable = false;
            stack.addItem(iconSprite);
        }
        imageIds[1] = -1;
        imageIds[0] = -1;
        System.gc();
        releaseImages(8);
        stack.update();
        Rect rect = new Rect(area);
        rect.setPosition(0, 0);
        Sprite bodySprite = new Sprite(stack, rect, body, imageIds, '\u0004', 0, alignment);
        bodySprite.selectable = false;
        stack.addItem(bodySprite);
        rect.translate(0, bodySprite.layout.height());
        System.gc();
        return stack;
    }

    public final CardStack createSnapshotScreen(String title, String body, Rect area, int alignment, int screen, char kind, Graphics graphics) {
        Rect rect = new Rect(0, 0, area.width(), 1);
        for (int k = 0; k < currentScreen.itemCount; k++) {
            currentScreen.items[k].lineImages = null;
        }
        releaseImages(6);
        System.gc();
        CardStack stack = new CardStack(area, screen, title, kind);
        graphics.setClip(0, 0, 128, 128);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // snapshot of the 128x117 screen area behind the overlay
        stack.pixels = new short[128 * 117];
        directGraphics.getPixels(stack.pixels, 0, 128, 0, 0, 128, 117, 444);
        screenMode = 11;
        stack.addItem(new Sprite(stack, rect, body, null, '\u0004', 0, alignment));
        stateStartTime = System.currentTimeMillis();
        pendingSound = 14;
        System.gc();
        return stack;
    }

    public final CardStack createInput(String title, String initialText, Rect rect, int screen, char inputMode, int alignment) {
        if (rect == null) {
            rect = new Rect(currentScreen.area);
        }
        Rect fieldRect = new Rect(0, 0, rect.width(), 11);
        int maxLength = 10;
        CardStack stack = new CardStack(rect, screen, title, 'd');
        if ((inputMode & 32) != 0) {
            fieldRect.translate(30, 0);
            maxLength = 5;
        } else if ((inputMode & 4) != 0) {
            fieldRect.translate(15, 0);
        } else if ((inputMode & 8) != 0) {
            fieldRect.translate(5, 0);
            maxLength = 15;
        }
        Sprite sprite = new Sprite(stack, fieldRect, initialText, null, '\u0005', 0, alignment);
        sprite.maxLength = maxLength;
        sprite.inputMode = inputMode;
        stack.addItem(sprite);
        System.gc();
        return stack;
    }

    public final CardStack createMenu(String title, String[] labels, int count, Rect rect, int screen, int itemKind, int alignment) {
        if (rect == null) {
            rect = new Rect(currentScreen.area);
        }
        Sprite sprite = null;
        int[] imageIds = {-1, -1, -1, -1};
        CardStack stack;
        if (screen == -10) {
            stack = new CardStack(rect, screen, title, 'e');
        } else {
            stack = new CardStack(rect, screen, title, 'd');
        }
        int itemHeight = 0;
        Rect itemRect;
        switch (screen) {
            case 13:
                itemHeight = 6;
                itemRect = new Rect(5, 15, 85, 26);
                break;
            case 14:
                itemRect = new Rect(5, 5, 85, 16);
                break;
            case 48:
            case 50:
                itemRect = new Rect(5, 0, 85, 11);
                break;
            case 72:
                itemRect = new Rect(5, 0, 85, 11);
                break;
            case 74:
            case 75:
                releaseImages(8);
                stack.update();
                itemRect = new Rect(0, 0, 85, 22);
                break;
            default:
                itemRect = new Rect(5, 0, 85, 11);
                break;
        }
        for (int i = 0; i < count; i++) {
            if (itemKind == 6) {
                itemRect = new Rect(buttonX[i], buttonY[i], buttonX[i] + 128, buttonY[i] + 15);
                sprite = new Sprite(stack, itemRect, labels[i], null, '\u0006', 1, 4);
            } else if (itemKind == 9) {
                if (screen != 74 && screen != 75) {
                    if (screen == 50) {
                        sprite = new Sprite(stack, itemRect, labels[i], imageIds, '\u0009', 1, 1);
                    } else {
                        sprite = new Sprite(stack, itemRect, labels[i], imageIds, '\u0009', 1, 4);
                    }
                } else {
                    // the first character of a slot label is its score icon
                    byte b = (byte) Integer.valueOf(labels[i].substring(0, 1)).intValue();
                    imageIds[3] = b < 8 ? 35 + b : -1;
                    StringBuffer nameBuffer = new StringBuffer();
                    nameBuffer.append("           ").append(labels[i].substring(1));
                    sprite = new Sprite(stack, itemRect, nameBuffer.toString(), imageIds, '\u0009', 1, 4);
                }
                itemRect.translate(0, itemRect.height() + itemHeight);
            }
            stack.addItem(sprite);
        }
        System.gc();
        return stack;
    }

    public static final void playSound(int index) {
        if (!musicOn) {
            return;
        }
        if (currentSound == -1) {
            sound = new Sound(soundData[index], 1);
            sound.play(1);
            currentSound = index;
            return;
        }
        if (sound.getState() == Sound.SOUND_PLAYING) {
            sound.stop();
        }
        sound.init(soundData[index], 1);
        sound.play(1);
    }

    public final void loadAssets() {
        currentScreen = null;
        System.gc();
        try {
            imageCount = 40;
            String path = "/snd";
            loadIndex(path);
            soundData = new byte[22][];
            InputStream soundStream = path.getClass().getResourceAsStream(path);
            soundStream.skip(headerSize);
            for (int i = 0; i < 22; i++) {
                soundData[i] = new byte[resourceSizes[i]];
                new DataInputStream(soundStream).readFully(soundData[i]);
            }
            soundStream.close();
            System.gc();
            loadIndex("/gfx");
            resourcePath = "/txt1.d";
            resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            int magic = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
                    + ((resourceStream.read() & 255) << 16) + ((resourceStream.read() & 255) << 24);
            long offset = 4L;
            // file signature
            if (magic != -1377724576) {
                screenMode = 255;
            } else {
                textCount = resourceStream.read() & 255;
                textCount += (resourceStream.read() & 255) << 8;
                textCount += (resourceStream.read() & 255) << 16;
                textCount += (resourceStream.read() & 255) << 24;
                offset += 4L;
                textOffsets = new long[48];
                for (int i = 0; i < 48; i++) {
                    if (i == 20) {
                        resourceStream.close();
                        resourceStream = null;
                        System.gc();
                        resourcePath = "/txt2.d";
                        resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                        int magic2 = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
                                + ((resourceStream.read() & 255) << 16) + ((resourceStream.read() & 255) << 24);
                        if (magic2 != -1377724576) {
                            screenMode = 255;
                            resourceStream.close();
                            resourceStream = null;
                            System.gc();
                            return;
                        }
                        textCount += resourceStream.read() & 255;
                        textCount += (resourceStream.read() & 255) << 8;
                        textCount += (resourceStream.read() & 255) << 16;
                        textCount += (resourceStream.read() & 255) << 24;
                        offset = 8L;
                    }
                    textOffsets[i] = offset;
                    int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8);
                    if (resourceStream.skip(length) != length) {
                        screenMode = 255;
                    }
                    offset += length + 2;
                }
                texts = new String[textCount - 48][];
                String[] parts = new String[12];
                for (int i = 0; i < textCount - 48; i++) {
                    int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8);
                    byte[] buffer = new byte[length];
                    new DataInputStream(resourceStream).readFully(buffer);
                    String line = new String(buffer);
                    int separator = 0;
                    int start = 0;
                    int partCount = 0;
                    // entries are separated by '&'
                    while (separator != -1) {
                        if ((separator = line.indexOf('&', start)) == -1) {
                            parts[partCount++] = line.substring(start, line.length());
                            continue;
                        }
                        parts[partCount++] = line.substring(start, separator);
                        start = separator + 1;
                    }
                    texts[i] = new String[partCount];
                    for (int j = 0; j < partCount; j++) {
                        texts[i][j] = parts[j];
                    }
                }
                System.gc();
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            birthDate = texts[0][0];
            birthTime = texts[1][0];
            partnerBirthDate = texts[0][0];
            partnerBirthTime = texts[1][0];
            slotNames = new String[3];
            if (hasSaveData()) {
                loadRecord(1);
            } else {
                firstLaunch = true;
            }
            images = new Image[imageCount];
            needImage = new boolean[imageCount];
            loadTables();
            for (int set = 0; set < 2; set++) {
                glyphCounts[set] = set == 0 ? 76 : 73;
                glyphWidths[set] = new byte[glyphCounts[set]];
                glyphOffsets[set] = new short[glyphCounts[set]];
                for (int i = 0; i < glyphCounts[set]; i++) {
                    glyphWidths[set][i] = (byte) tables[4][1][set][i];
                }
                int glyphX = 0;
                for (int i = 0; i < glyphWidths[set].length; i++) {
                    glyphOffsets[set][i] = (short) glyphX;
                    glyphX += glyphWidths[set][i];
                }
            }
            tables[4] = null;
            System.gc();
            glyphPixels = new short[2][];
            glyphSheetWidths = new int[2];
            loadGlyphPixels(2);
        } catch (Exception exception) {
        }
        needImage[0] = false;
        needImage[1] = false;
        needImage[5] = true;
        needImage[6] = true;
        needImage[7] = true;
        needImage[8] = true;
        needImage[9] = true;
        needImage[10] = true;
        needImage[11] = true;
        needImage[12] = true;
        currentScreen = createIcon(3, -1);
        currentScreen.update();
        stateStartTime = System.currentTimeMillis();
        System.gc();
    }

    public static final void loadImages(int count) {
        try {
            InputStream stream = dataPath.getClass().getResourceAsStream(dataPath);
            stream.skip(headerSize);
            for (int i = 0; i < count; i++) {
                if (needImage[i] && images[i] == null) {
                    byte[] buffer = new byte[resourceSizes[i]];
                    new DataInputStream(stream).readFully(buffer, 0, resourceSizes[i]);
                    images[i] = Image.createImage(buffer, 0, resourceSizes[i]);
                    System.gc();
                } else {
                    stream.skip(resourceSizes[i]);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception exception) {
        }
        System.gc();
    }

    public static final void releaseImages(int mask) {
        needImage[3] = false;
        needImage[4] = false;
        needImage[13] = false;
        needImage[14] = false;
        needImage[39] = false;
        if ((mask & 1) != 0) {
            for (int i = 5; i <= 12; i++) {
                images[i] = null;
                needImage[i] = false;
            }
        }
        if ((mask & 2) != 0) {
            for (int i = 15; i <= 34; i++) {
                images[i] = null;
                needImage[i] = false;
            }
        }
        if ((mask & 4) != 0) {
            images[14] = null;
            images[13] = null;
        }
        if ((mask & 8) != 0) {
            for (int i = 15; i <= 38; i++) {
                needImage[i] = false;
            }
        }
        if ((mask & 16) != 0) {
            for (int i = 0; i < 40; i++) {
                images[i] = null;
                needImage[i] = false;
            }
        }
        System.gc();
    }

    public static final int scaleByPercent(int value, int percent) {
        if (percent >= 100) {
            return value;
        }
        int step = easeSteps * percent / 100;
        return value * easeTable[step] / 100;
    }

    public final Rect interpolateRect(Rect from, Rect to, int percent) {
        Rect result = new Rect(0, 0, 0, 0);
        if (percent >= 100) {
            return to;
        }
        int step = easeSteps * percent / 100;
        result.left = from.left + (to.left - from.left) * easeTable[step] / 100;
        result.top = from.top + (to.top - from.top) * easeTable[step] / 100;
        result.right = from.right + (to.right - from.right) * easeTable[step] / 100;
        result.bottom = from.bottom + (to.bottom - from.bottom) * easeTable[step] / 100;
        return result;
    }

    public final String readText(int index) {
        String text = null;
        resourcePath = index < 20 ? "/txt1.d" : "/txt2.d";
        resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        try {
            if (resourceStream.skip(textOffsets[index]) != textOffsets[index]) {
                screenMode = 255;
            }
            int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8);
            byte[] buffer = new byte[length];
            resourceStream.read(buffer);
            text = new String(buffer);
            System.gc();
            resourceStream.close();
            resourceStream = null;
        } catch (Exception exception) {
            screenMode = 255;
        }
        System.gc();
        return text;
    }

    public static final void loadTables() {
        try {
            String path = "/nb.d";
            InputStream stream = path.getClass().getResourceAsStream(path);
            int magic = (stream.read() & 255) + ((stream.read() & 255) << 8)
                    + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
            if (magic != -1377724576) {
                screenMode = 255;
            } else {
                int count = (stream.read() & 255) + ((stream.read() & 255) << 8)
                        + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                tables = new int[count][][][];
                for (int i = 0; i < count; i++) {
                    stream.read();
                    stream.read();
                    int frames = stream.read() & 255;
                    tables[i] = new int[frames + 1][][];
                    tables[i][0] = new int[2][frames + 1];
                    tables[i][0][0][0] = frames;
                    tables[i][0][0][1] = stream.read() & 255;
                    for (int n = 0; n < frames; n++) {
                        tables[i][0][1][n] = stream.read() & 255;
                    }
                    for (int n = 1; n <= frames; n++) {
                        tables[i][n] = new int[tables[i][0][0][1]][tables[i][0][1][n - 1]];
                        for (int j = 0; j < tables[i][0][0][1]; j++) {
                            for (int k = 0; k < tables[i][0][1][n - 1]; k++) {
                                tables[i][n][j][k] = stream.read() & 255;
                            }
                        }
                    }
                }
            }
            stream.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    public static final void loadGlyphPixels(int setCount) {
        for (int i = 0; i < setCount; i++) {
            needImage[i] = true;
        }
        loadImages(setCount);
        int i = 0;
        try {
            for (; i < setCount; i++) {
                Image sheet = DirectUtils.createImage(images[i].getWidth(), images[i].getHeight(), 0);
                glyphPixels[i] = new short[sheet.getWidth() * 11];
                sheet.getGraphics().drawImage(images[i], 0, 0, 0);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(sheet.getGraphics());
                directGraphics.getPixels(glyphPixels[i], 0, sheet.getWidth(), 0, 0, images[i].getWidth(), images[i].getHeight(), 4444);
                glyphSheetWidths[i] = sheet.getWidth();
                images[i] = null;
                needImage[i] = false;
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    private static int glyphIndex(char c) {
        if (c >= '1' && c <= '9') {
            return c - '1' + 52;
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 26;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }
        for (int i = 0; i < texts[60][0].length(); i++) {
            if (texts[60][0].charAt(i) == c) {
                return 61 + i;
            }
        }
        return -1;
    }

    public static final int measureText(String text, int set) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                width += 2;
            } else if (glyphIndex(ch) != -1) {
                width += glyphWidths[set][glyphIndex(ch)] - letterSpacing[set];
            }
        }
        return width;
    }

    private static int drawGlyph(char c, int x, int y, Graphics graphics, int set) {
        int idx;
        if ((idx = glyphIndex(c)) < 0) {
            graphics.setColor(65280);
            graphics.fillRect(x, y, 5, 10);
            return 5;
        }
        byte w = glyphWidths[set][idx];
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawPixels(glyphPixels[set], true, glyphOffsets[set][idx], glyphSheetWidths[set], x, y, w, 11, 0, 4444);
        return w - letterSpacing[set];
    }

    public static final void drawText(String string, int x, int y, Graphics graphics, int n) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch == ' ') {
                width += 2;
            } else {
                width += drawGlyph(ch, x + width - offsetX[n], y, graphics, n);
            }
        }
    }

    public final byte computeAscendant(byte sunSign, String time, String date) {
        short hour = (short) Integer.valueOf(time.substring(0, 2)).intValue();
        byte day = (byte) Integer.valueOf(date.substring(0, 2)).intValue();
        byte month = (byte) Integer.valueOf(date.substring(3, 5)).intValue();
        if (Integer.valueOf(date.substring(6, 10)).intValue() >= 1976 && month > 3 && month < 10 && --hour < 0) {
            hour += 24;
            if (sunSign > 0 && day == signBoundaries[sunSign - 1] + 1 && month == sunSign + 3) {
                sunSign--;
            }
        }
        short timeCode = (short) (hour * 10 + Integer.valueOf(time.substring(3, 5)).intValue() / 10);
        short nextValue = (short) tables[2][1][sunSign][0];
        for (byte i = 0; i < 12; i++) {
            short prevValue = nextValue;
            nextValue = (short) (i != 11 ? tables[2][1][sunSign][i + 1] : tables[2][1][sunSign][0]);
            if (prevValue < nextValue) {
                if (timeCode >= prevValue && timeCode < nextValue) {
                    return (byte) ((i + sunSign) % 12);
                }
            } else if (timeCode >= prevValue || timeCode < nextValue) {
                return (byte) ((i + sunSign) % 12);
            }
        }
        return -1;
    }

    public final byte signFromDate(String date) {
        byte day = (byte) Integer.valueOf(date.substring(0, 2)).intValue();
        byte month = (byte) (Integer.valueOf(date.substring(3, 5)).intValue() - 4);
        if (month < 0) {
            month += 12;
        }
        if (day > signBoundaries[month]) {
            month++;
        }
        if (month == 12) {
            month = 0;
        }
        return month;
    }

    public static final boolean hasSaveData() {
        try {
            RecordStore rms = RecordStore.openRecordStore("AMAAstroLove", true);
            int records = rms.getNumRecords();
            if (records < 34) {
                rms.closeRecordStore();
                System.gc();
                return false;
            }
            rms.closeRecordStore();
        } catch (RecordStoreException exception) {
        }
        return true;
    }

    public static final void loadRecord(int slot) {
        try {
            RecordStore rms = RecordStore.openRecordStore("AMAAstroLove", true);
            rms.getNumRecords();
            rms.enumerateRecords(null, null, false);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(rms.getRecord(slot));
            DataInputStream dataStream = new DataInputStream(byteStream);
            if (slot == 1) {
                musicOn = dataStream.readBoolean();
                firstLaunch = dataStream.readBoolean();
            } else if (slot > 1 && slot <= 4) {
                profileName = dataStream.readUTF();
                birthDate = dataStream.readUTF();
                birthTime = dataStream.readUTF();
            } else if (slot > 4) {
                savedName = dataStream.readUTF();
                savedBirthDate = dataStream.readUTF();
                savedBirthTime = dataStream.readUTF();
                savedPhone = dataStream.readUTF();
            }
            rms.closeRecordStore();
        } catch (Exception exception) {
        }
        System.gc();
    }

    public static final void saveRecord(int slot) {
        try {
            RecordStore rms = RecordStore.openRecordStore("AMAAstroLove", true);
            int numRecords = rms.getNumRecords();
            rms.enumerateRecords(null, null, false);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            if (slot == 1) {
                dataStream.writeBoolean(musicOn);
                dataStream.writeBoolean(firstLaunch);
                dataStream.writeByte('A');
            } else if (slot > 1 && slot <= 4) {
                dataStream.writeUTF(profileName);
                dataStream.writeUTF(birthDate);
                dataStream.writeUTF(birthTime);
            } else if (slot > 4) {
                dataStream.writeUTF(partnerName);
                dataStream.writeUTF(partnerBirthDate);
                dataStream.writeUTF(partnerBirthTime);
                dataStream.writeUTF(partnerPhone);
            }

            byte[] record = byteStream.toByteArray();

            if (slot <= numRecords) {
                rms.setRecord(slot, record, 0, record.length);
            } else {
                rms.addRecord(record, 0, record.length);
            }

            rms.closeRecordStore();
        } catch (Exception exception) {
        }
        System.gc();
    }

    public final void buildSaveLabels() {
        slotLabels = new String[10];
        for (int i = 0; i < 10; i++) {
            loadRecord(5 + slotIndex * 10 + i);
            if (savedName.compareTo("#") == 0) {
                slotLabels[i] = new StringBuffer().append("9").append(texts[3][0]).toString();
            } else {
                compatScore = (byte) tables[3][1][userSign][partnerSunSign = signFromDate(savedBirthDate)];
                slotLabels[i] = new StringBuffer().append("").append(compatScore).append(savedName).toString();
            }
        }
    }

    public static final void saveAllRecords() {
        for (int i = 1; i <= 34; i++) {
            saveRecord(i);
        }
    }

    public static final boolean startTransition(int targetState, int transitionType) {
        screenMode = 10;
        stateStartTime = System.currentTimeMillis();
        currentScreen.dirtyFlags |= 255;
        if (targetState == 0) {
            nextState = -199;
        } else {
            nextState = targetState;
        }
        if (transitionType == 0) {
            return false;
        }
        currentScreen.subState = 0;
        fromRect = new Rect(currentScreen.area);
        if ((transitionType & 32) != 0) {
            toRect = new Rect(fromRect);
            stateStartTime -= 600L;
        }
        if ((transitionType & 8) != 0) {
            pendingSound = 19;
            toRect = new Rect(bottomRect);
            currentScreen.subState = 1;
        }
        if ((transitionType & 4) != 0) {
            pendingSound = 18;
            toRect = new Rect(topRect);
            nextState = -199;
            currentScreen.subState = 1;
            releaseImages(0);
            return false;
        }
        if ((transitionType & 64) != 0) {
            pendingSound = 14;
            toRect = new Rect(topRect);
        }
        if ((transitionType & 1) != 0) {
            pendingSound = 13;
            toRect = new Rect(centerRect);
        }
        if ((transitionType & 16) != 0) {
            pendingSound = 13;
            toRect = new Rect(fromRect.left, buttonY[selectedType] + 14, fromRect.right, buttonY[selectedType] + 14);
        }
        if ((transitionType & 2) != 0) {
            currentScreen.clearItems();
            toRect = new Rect(fromRect);
            toRect.translate(0, 33);
            currentScreen.screenId = 45;
            currentScreen.subState = -3;
            pendingSound = 13;
            return false;
        }
        System.gc();
        return true;
    }

    public final void drawState(Graphics graphics) {
        switch (screenMode) {
            case -1:
                graphics.setClip(0, 0, 128, 128);
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    if (currentScreen.screenId == -1) {
                        currentScreen.clearItems();
                        currentScreen = createIcon(4, -2);
                        pendingSound = 21;
                    } else {
                        currentScreen.clearItems();
                        if (firstLaunch) {
                            currentScreen = createDialog("", readText(6), centerRect, 1, 21, 'd');
                        } else {
                            currentScreen = createDialog("", readText(0), centerRect, 1, 22, 'e');
                        }
                        startTransition(0, 64);
                    }
                    releaseImages(0);
                    currentScreen.update();
                    stateStartTime = System.currentTimeMillis();
                    currentScreen.dirtyFlags |= 255;
                }
                currentScreen.paint(graphics);
                break;
            case 0:
                if (currentScreen != null) {
                    boolean flag = false;
                    int result;
                    if ((result = currentScreen.handleKey(pressedKeys)) == 2) {
                        int index = currentScreen.findActiveIndex();
                        pendingSound = 1;
                        switch (currentScreen.screenId) {
                            case -10:
                                selectedType = -1;
                                pendingSound = 14;
                                switch (index) {
                                    case 0:
                                        if (currentScreen != null) {
                                            currentScreen.clearItems();
                                        }
                                        toRect = new Rect(topRect.left, buttonY[index] + 14, topRect.right, buttonY[index] + 14 + 40);
                                        fromRect = new Rect(topRect.left, buttonY[index] + 14, topRect.right, buttonY[index] + 14);
                                        for (int i = 2; i <= 4; i++) {
                                            loadRecord(i);
                                            if (profileName.compareTo("#") != 0) {
                                                slotNames[i - 2] = profileName;
                                            } else {
                                                slotNames[i - 2] = texts[2][0];
                                            }
                                        }
                                        currentScreen = createMenu(texts[53][index], slotNames, 3, fromRect, 14, 9, 4);
                                        startTransition(0, 0);
                                        break;
                                    case 1:
                                        if (currentScreen != null) {
                                            currentScreen.clearItems();
                                        }
                                        toRect = new Rect(topRect.left, buttonY[index] + 14 - 20, topRect.right, buttonY[index] + 14 + 45);
                                        fromRect = new Rect(topRect.left, buttonY[index] + 14, topRect.right, buttonY[index] + 14);
                                        currentScreen = createMenu(texts[53][index], texts[54], 2, fromRect, 13, 9, 4);
                                        if (!musicOn) {
                                            currentScreen.items[0].setText(texts[54][2]);
                                        }
                                        startTransition(0, 0);
                                        break;
                                    case 2:
                                        if (currentScreen != null) {
                                            currentScreen.clearItems();
                                        }
                                        toRect = new Rect(topRect.left, 16, topRect.right, 102);
                                        fromRect = new Rect(topRect.left, buttonY[index] + 14, topRect.right, buttonY[index] + 14);
                                        currentScreen = createDialog(texts[53][index], readText(1), fromRect, 1, 11, 'h');
                                        startTransition(0, 0);
                                        break;
                                    case 3:
                                        if (currentScreen != null) {
                                            currentScreen.clearItems();
                                        }
                                        toRect = new Rect(topRect.left, 16, topRect.right, 102);
                                        fromRect = new Rect(topRect.left, buttonY[index] + 14, topRect.right, buttonY[index] + 14);
                                        currentScreen = createDialog(texts[53][index], readText(7), fromRect, 1, 12, 'h');
                                        startTransition(0, 0);
                                        break;
                                    case 4:
                                        toRect = new Rect(topRect.left, 30, topRect.right, 70);
                                        fromRect = new Rect(topRect.left, 50, topRect.right, 50);
                                        overlay = createSnapshotScreen("", texts[30][0], fromRect, 1, 152, 'd', graphics);
                                        flag = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                flag = true;
                                switch (index) {
                                    case 0:
                                        musicOn = !musicOn;
                                        currentScreen.items[currentScreen.findActiveIndex()].setText(texts[54][musicOn ? 0 : 2]);
                                        currentScreen.dirtyFlags |= 6;
                                        break;
                                    case 1:
                                        toRect = new Rect(topRect.left, 40, topRect.right, 75);
                                        fromRect = new Rect(topRect.left, 60, topRect.right, 60);
                                        overlay = createSnapshotScreen("", texts[31][0], fromRect, 1, 153, 'd', graphics);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 14:
                                fromRect = new Rect(currentScreen.area);
                                toRect = new Rect(buttonX[0], buttonY[0] + 14, buttonX[0] + 90, buttonY[0] + 14);
                                if (slotNames[index].compareTo(texts[2][0]) == 0) {
                                    userSign = -1;
                                    userAscendant = -1;
                                } else {
                                    loadRecord(2 + index);
                                    userSign = signFromDate(birthDate);
                                    userAscendant = computeAscendant(userSign, birthTime, birthDate);
                                }
                                slotIndex = (byte) index;
                                startTransition(48, 0);
                                flag = true;
                                pendingSound = 13;
                                break;
                            case 20:
                                musicOn = true;
                                saveRecord(1);
                                flag = startTransition(22, 1);
                                break;
                            case 21:
                                firstLaunch = false;
                                saveAllRecords();
                                flag = startTransition(20, 1);
                                break;
                            case 22:
                                currentScreen.clearItems();
                                currentScreen = createMenu("", texts[53], 5, screenRect, -10, 6, 4);
                                break;
                            case 50:
                                fromRect = new Rect(topRect.left, 106, topRect.right, 194);
                                selectedType = index;
                                switch (index) {
                                    case 0:
                                        isPartnerMode = false;
                                        partnerName = "";
                                        partnerBirthDate = texts[0][0];
                                        partnerBirthTime = texts[1][0];
                                        partnerPhone = "";
                                        currentScreen.clearItems();
                                        currentScreen = createInput(texts[9][0], texts[0][0], null, 52, '\u0004', 1);
                                        currentScreen.update();
                                        toRect = new Rect(topRect.left, 31, topRect.right, 86);
                                        fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                                        currentScreen.items[0].setEditing(false);
                                        overlay = createSnapshotScreen("", readText(2), fromRect, 1, 174, 'e', graphics);
                                        break;
                                    case 1:
                                        fromOwnProfile = false;
                                        if (currentScreen != null) {
                                            currentScreen.clearItems();
                                        }
                                        currentScreen = createMenu(texts[25][0], texts[56], 12, null, 72, 9, 4);
                                        startTransition(0, 4);
                                        break;
                                    case 2:
                                        fromOwnProfile = true;
                                        currentScreen.clearItems();
                                        selectedSign = userSign;
                                        currentScreen = createDialog("", null, null, 4, 77, 'd');
                                        startTransition(0, 4);
                                        break;
                                    case 3:
                                        isPartnerMode = true;
                                        currentScreen.clearItems();
                                        buildSaveLabels();
                                        currentScreen = createMenu("201/10", slotLabels, 10, null, 74, 9, 4);
                                        startTransition(0, 4);
                                        break;
                                    case 4:
                                        toRect = new Rect(topRect.left, 31, topRect.right, 85);
                                        fromRect = new Rect(topRect.left, 60, topRect.right, 60);
                                        overlay = createSnapshotScreen("",
                                                new StringBuffer().append(texts[21][0]).append(profileName).append("?")
                                                        .toString(), fromRect, 1, 154, 'd', graphics);
                                        flag = true;
                                        break;
                                    default:
                                        flag = true;
                                        break;
                                }
                                break;
                            case 52:
                                if (currentScreen.items[0].isDateInvalid()) {
                                    toRect = new Rect(topRect.left, 60, topRect.right, 85);
                                    fromRect = new Rect(topRect.left, 75, topRect.right, 75);
                                    overlay = createSnapshotScreen("", texts[34][0], fromRect, 1, 155, 'e', graphics);
                                    flag = true;
                                    break;
                                }
                                partnerBirthDate = currentScreen.items[0].getText();
                                partnerSunSign = selectedSign = signFromDate(partnerBirthDate);
                                compatScore = (byte) tables[3][1][userSign][partnerSunSign];
                                currentScreen.clearItems();
                                currentScreen = createDialog(texts[11][0], "", null, 1, 69, 'h');
                                nextState = 53;
                                screenMode = 12;
                                pendingSound = 8;
                                stateStartTime = System.currentTimeMillis();
                                subStep = 0;
                                break;
                            case 53:
                                if (currentScreen.items[0].isTimeInvalid()) {
                                    partnerBirthTime = "";
                                    partnerAscendant = -1;
                                    ascendantScore = -1;
                                    toRect = new Rect(topRect.left, 19, topRect.right, 85);
                                    fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                                    overlay = createSnapshotScreen("", readText(4), fromRect, 1, 172, 'd', graphics);
                                    flag = true;
                                    break;
                                }
                                partnerBirthTime = currentScreen.items[0].getText();
                                partnerAscendant = selectedSign = computeAscendant(partnerSunSign, partnerBirthTime, partnerBirthDate);
                                ascendantScore = partnerAscendant >= 0 ? (byte) tables[3][1][userAscendant][partnerAscendant] : -1;
                                currentScreen = createDialog(texts[12][0], "", null, 1, 69, 'i');
                                nextState = 172;
                                screenMode = 12;
                                stateStartTime = System.currentTimeMillis();
                                subStep = 0;
                                pendingSound = 8;
                                break;
                            case 55: {
                                profileName = currentScreen.items[0].getText().trim();
                                toRect = new Rect(topRect.left, 33, topRect.right, 86);
                                fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                                if (profileName.length() == 0) {
                                    overlay = createSnapshotScreen("", texts[32][0], fromRect, 1, 155, 'e', graphics);
                                    break;
                                }
                                int b = 0;
                                while ((slotNames[b].toLowerCase().compareTo(profileName.toLowerCase()) != 0 || b == slotIndex)
                                        && ++b < 3) {
                                }
                                if (b < 3) {
                                    overlay = createSnapshotScreen("", texts[33][0], fromRect, 1, 155, 'e', graphics);
                                    break;
                                }
                                currentScreen.clearItems();
                                currentScreen = createInput(texts[4][0], texts[0][0], bottomRect, 56, '\u0004', 1);
                                currentScreen.update();
                                currentScreen.items[0].setEditing(true);
                                break;
                            }
                            case 56:
                                if (currentScreen.items[0].isDateInvalid()) {
                                    toRect = new Rect(topRect.left, 60, topRect.right, 85);
                                    fromRect = new Rect(topRect.left, 75, topRect.right, 75);
                                    overlay = createSnapshotScreen("", texts[34][0], fromRect, 1, 155, 'd', graphics);
                                    flag = true;
                                    break;
                                }
                                birthDate = currentScreen.items[0].getText();
                                selectedSign = signFromDate(birthDate);
                                userSign = selectedSign;
                                currentScreen = createDialog(texts[6][0], "", null, 1, 69, 'i');
                                nextState = 57;
                                screenMode = 12;
                                stateStartTime = System.currentTimeMillis();
                                subStep = 0;
                                pendingSound = 8;
                                break;
                            case 57:
                                if (currentScreen.items[0].isTimeInvalid()) {
                                    toRect = new Rect(topRect.left, 57, topRect.right, 85);
                                    fromRect = new Rect(topRect.left, 75, topRect.right, 75);
                                    overlay = createSnapshotScreen("", texts[35][0], fromRect, 1, 156, 'e', graphics);
                                    flag = true;
                                    break;
                                }
                                birthTime = currentScreen.items[0].getText();
                                saveRecord(2 + slotIndex);
                                selectedSign = computeAscendant(userSign, birthTime, birthDate);
                                userAscendant = selectedSign;
                                currentScreen = createDialog(texts[7][0], "", null, 1, 69, 'i');
                                nextState = 77;
                                screenMode = 12;
                                stateStartTime = System.currentTimeMillis();
                                subStep = 0;
                                pendingSound = 8;
                                break;
                            case 70:
                                flag = startTransition(71, 1);
                                break;
                            case 71:
                                if (isPartnerMode) {
                                    flag = startTransition(50, 8);
                                    break;
                                }
                                flag = startTransition(75, 1);
                                break;
                            case 72:
                                selectedSign = (byte) currentScreen.findActiveIndex();
                                flag = startTransition(73, 1);
                                break;
                            case 73:
                                flag = startTransition(50, 8);
                                break;
                            case 74:
                                if (currentScreen.items[index].getText().substring(11).toLowerCase().compareTo(texts[3][0]) == 0) {
                                    flag = true;
                                    pendingSound = 20;
                                    break;
                                }
                                partnerSlot = (byte) currentScreen.findActiveIndex();
                                flag = startTransition(76, 1);
                                break;
                            case 75:
                                partnerSlot = (byte) index;
                                partnerName = "";
                                if (currentScreen.items[index].getText().substring(11).toLowerCase().compareTo(texts[3][0]) == 0) {
                                    flag = startTransition(79, 1);
                                    break;
                                }
                                toRect = new Rect(topRect.left, 33, topRect.right, 75);
                                fromRect = new Rect(topRect.left, 60, topRect.right, 60);
                                overlay = createSnapshotScreen("", texts[36][0], fromRect, 1, 158, 'd', graphics);
                                flag = true;
                                break;
                            case 76:
                                flag = startTransition(70, 1);
                                break;
                            case 77:
                                selectedSign = userSign;
                                flag = startTransition(73, 1);
                                break;
                            case 78:
                                partnerPhone = currentScreen.items[0].getText();
                                saveRecord(5 + slotIndex * 10 + partnerSlot);
                                toRect = new Rect(topRect.left, 45, topRect.right, 89);
                                fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                                overlay = createSnapshotScreen("", texts[37][0], fromRect, 1, 171, 'e', graphics);
                                break;
                            case 79: {
                                partnerName = currentScreen.items[0].getText().trim();
                                if (partnerName.length() == 0) {
                                    flag = true;
                                    pendingSound = 20;
                                    break;
                                }
                                partnerName = new StringBuffer().append(partnerName.substring(0, 1).toUpperCase())
                                        .append(partnerName.substring(1)).toString();
                                int b = 0;
                                while ((slotLabels[b].substring(1).compareTo(partnerName) != 0 || b == partnerSlot) && ++b < 10) {
                                }
                                toRect = new Rect(topRect.left, 45, topRect.right, 85);
                                fromRect = new Rect(topRect.left, 60, topRect.right, 60);
                                if (b >= 10) {
                                    startTransition(78, 1);
                                } else {
                                    overlay = createSnapshotScreen("", texts[33][0], fromRect, 1, 155, 'e', graphics);
                                }
                                flag = true;
                                break;
                            }
                            default:
                                break;
                        }
                        if (!flag) {
                            currentScreen.update();
                            currentScreen.dirtyFlags = 255;
                            stateStartTime = System.currentTimeMillis();
                        }
                    } else if (result == 1) {
                        pendingSound = 0;
                        switch (currentScreen.screenId) {
                            case 11:
                                selectedType = 2;
                                flag = startTransition(-10, 16);
                                break;
                            case 12:
                                selectedType = 3;
                                flag = startTransition(-10, 16);
                                break;
                            case 13:
                                saveRecord(1);
                                selectedType = 1;
                                flag = startTransition(-10, 16);
                                break;
                            case 14:
                                selectedType = 0;
                                flag = startTransition(-10, 16);
                                break;
                            case 20:
                                musicOn = false;
                                saveRecord(1);
                                flag = startTransition(22, 1);
                                break;
                            case 21:
                                screenMode = 255;
                                break;
                            case 50:
                            case 55:
                                flag = startTransition(49, 2);
                                break;
                            case 52:
                                currentScreen.clearItems();
                                currentScreen = createMenu("", texts[55], 5, null, 50, 9, 1);
                                break;
                            case 53:
                                currentScreen.clearItems();
                                currentScreen = createInput(texts[9][0], partnerBirthDate, null, 52, '\u0004', 1);
                                currentScreen.update();
                                currentScreen.items[0].setEditing(true);
                                flag = true;
                                break;
                            case 56:
                                currentScreen.clearItems();
                                currentScreen = createInput(texts[8][0], profileName.toLowerCase(), null, 55, '\u0002', 1);
                                currentScreen.update();
                                currentScreen.items[0].maxLength = 10;
                                currentScreen.items[0].setEditing(true);
                                flag = true;
                                break;
                            case 57:
                                currentScreen.clearItems();
                                currentScreen = createInput(texts[4][0], birthDate, null, 56, '\u0004', 1);
                                currentScreen.update();
                                currentScreen.items[0].setEditing(true);
                                flag = true;
                                break;
                            case 70:
                                if (isPartnerMode) {
                                    flag = startTransition(76, 1);
                                    break;
                                }
                                toRect = new Rect(topRect.left, 38, topRect.right, 75);
                                fromRect = new Rect(topRect.left, 60, topRect.right, 60);
                                overlay = createSnapshotScreen("", texts[14][0], fromRect, 1, 157, 'd', graphics);
                                flag = true;
                                break;
                            case 71:
                                flag = startTransition(70, 1);
                                break;
                            case 72:
                            case 74:
                            case 75:
                                flag = startTransition(50, 8);
                                break;
                            case 73:
                                flag = startTransition(fromOwnProfile ? 77 : 72, 1);
                                break;
                            case 76:
                                flag = startTransition(74, 1);
                                break;
                            case 77:
                                flag = startTransition(50, 8);
                                break;
                            case 78:
                                flag = startTransition(79, 1);
                                break;
                            case 79:
                                flag = startTransition(75, 1);
                                break;
                            default:
                                break;
                        }
                        if (currentScreen != null && !flag) {
                            currentScreen.update();
                            currentScreen.dirtyFlags = 255;
                            stateStartTime = System.currentTimeMillis();
                        }
                        stateStartTime = System.currentTimeMillis();
                    }
                    if (screenMode == 0) {
                        currentScreen.paint(graphics);
                    }
                }
                break;
            case 1:
                loadAssets();
                screenMode = -1;
                break;
            case 10: {
                int screenId = currentScreen.screenId;
                long now = System.currentTimeMillis();
                currentScreen.dirtyFlags |= 31;
                pendingSound = -1;

                int duration = 500;
                if (screenId == 49 || screenId == 48) {
                    duration = 1000;
                }

                if (now - stateStartTime > duration) {
                    currentScreen.area = toRect;
                    currentScreen.dirtyFlags &= ~6;
                    currentScreen.paint(graphics);
                    fromRect = new Rect(centerRect);
                    toRect = new Rect(topRect);

                    switch (nextState) {
                        case -10: {
                            int pending = currentScreen.screenId / 10 == 1 ? -5 : -1;
                            currentScreen.clearItems();
                            currentScreen = createMenu("", texts[53], 5, screenRect, -10, 6, 4);
                            currentScreen.pendingIndex = pending;
                            screenMode = 0;
                            break;
                        }
                        case 20:
                            toRect = new Rect(topRect.left, 29, topRect.right, 90);
                            currentScreen = createDialog("", texts[58][0], centerRect, 1, 20, 'd');
                            startTransition(0, 0);
                            pendingSound = 14;
                            break;
                        case 22:
                            currentScreen = createDialog("", readText(0), centerRect, 1, 22, 'e');
                            startTransition(0, 64);
                            break;
                        case 46:
                            toRect = new Rect(bottomRect);
                            fromRect = new Rect(toRect);
                            fromRect.translate(0, 33);
                            currentScreen.screenId = 46;
                            currentScreen.layoutValid = false;
                            nextState = userSign < 0 ? 55 : 50;
                            currentScreen.subState = -3;
                            screenMode = 10;
                            stateStartTime = System.currentTimeMillis();
                            pendingSound = 14;
                            break;
                        case 48:
                            toRect = new Rect(bottomRect);
                            toRect.translate(0, 33);
                            fromRect = new Rect(toRect);
                            fromRect.translate(-128, 0);
                            currentScreen.clearItems();
                            currentScreen = new CardStack(fromRect, 48, null, 'i');
                            nextState = 46;
                            currentScreen.subState = -3;
                            screenMode = 10;
                            stateStartTime = System.currentTimeMillis();
                            pendingSound = 19;
                            break;
                        case 49:
                            currentScreen.clearItems();
                            fromRect = new Rect(toRect);
                            toRect.translate(-128, 0);
                            currentScreen.screenId = 49;
                            screenMode = 10;
                            stateStartTime = System.currentTimeMillis();
                            nextState = -10;
                            pendingSound = 18;
                            break;
                        case 50:
                            currentScreen.clearItems();
                            currentScreen = createMenu("", texts[55], 5, bottomRect, 50, 9, 1);
                            releaseImages(0);
                            currentScreen.subState = 1;
                            nextState = -199;
                            screenMode = 0;
                            break;
                        case 55:
                            currentScreen = createInput(texts[23][0], "", null, 55, '\u0002', 1);
                            currentScreen.update();
                            toRect = new Rect(topRect.left, 41, topRect.right, 86);
                            fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                            overlay = createSnapshotScreen("", texts[24][0], fromRect, 1, 174, 'e', graphics);
                            break;
                        case 70: {
                            textIndex = 20 + compatScore;
                            String text = new StringBuffer().append("\r\n#             ")
                                    .append(texts[57][compatScore]).append("\r\n").toString();
                            if (ascendantScore >= 0) {
                                text = new StringBuffer().append(text).append("#             ")
                                        .append(texts[57][ascendantScore]).append("\r\n").toString();
                                textIndex = 28 + pairOffsets[compatScore][ascendantScore];
                            }
                            text = new StringBuffer().append(text).append("\r\n^").toString();
                            currentScreen = createDialog(texts[55][0], new StringBuffer().append(text).append(readText(textIndex)).toString(),
                                    null, 4, 70, 'd');
                            startTransition(0, 64);
                            break;
                        }
                        case 71: {
                            textIndex = 24 + compatScore;
                            String text = new StringBuffer().append("\r\n#             ")
                                    .append(texts[57][compatScore]).append("\r\n").toString();
                            if (ascendantScore >= 0) {
                                text = new StringBuffer().append(text).append("#             ")
                                        .append(texts[57][ascendantScore]).append("\r\n").toString();
                                textIndex = 38 + pairOffsets[compatScore][ascendantScore];
                            }
                            text = new StringBuffer().append(text).append("\r\n^").toString();
                            currentScreen = createDialog(texts[55][0], new StringBuffer().append(text).append(readText(textIndex)).toString(),
                                    null, 4, 71, 'd');
                            startTransition(0, 64);
                            break;
                        }
                        case 72:
                            currentScreen.clearItems();
                            currentScreen = createMenu(texts[25][0], texts[56], 12, null, 72, 9, 4);
                            startTransition(0, 64);
                            break;
                        case 73:
                            currentScreen.clearItems();
                            currentScreen = createDialog("", readText(8 + selectedSign), null, 4, 73, 'd');
                            currentScreen.update();
                            startTransition(0, 64);
                            break;
                        case 74:
                            currentScreen.clearItems();
                            buildSaveLabels();
                            currentScreen = createMenu(new StringBuffer().append(texts[20][0]).append("1/").append(10).toString(),
                                    slotLabels, 10, fromRect, 74, 9, 4);
                            startTransition(0, 64);
                            break;
                        case 75:
                            currentScreen.clearItems();
                            buildSaveLabels();
                            currentScreen = createMenu(texts[26][0], slotLabels, 10, null, 75, 9, 4);
                            startTransition(0, 64);
                            break;
                        case 76:
                            loadRecord(5 + partnerSlot + slotIndex * 10);
                            compatScore = (byte) tables[3][1][userSign][partnerSunSign = signFromDate(savedBirthDate)];
                            partnerAscendant = savedBirthTime.compareTo("") == 0 ? -1 : computeAscendant(partnerSunSign, savedBirthTime, savedBirthDate);
                            ascendantScore = partnerAscendant >= 0 ? (byte) tables[3][1][userAscendant][partnerAscendant] : -1;
                            selectedSign = partnerSunSign;
                            currentScreen.clearItems();
                            currentScreen = createDialog("", null, null, 4, 76, 'd');
                            startTransition(0, 64);
                            break;
                        case 77:
                            currentScreen.clearItems();
                            currentScreen = createDialog("", null, centerRect, 4, 77, 'd');
                            startTransition(0, 64);
                            break;
                        case 78: {
                            toRect = new Rect(topRect.left, 23, topRect.right, 95);
                            currentScreen = createInput(texts[29][0], "", null, 78, '\u0008', 1);
                            Rect rect = new Rect(0, 0, 90, 33);
                            Sprite sprite = new Sprite(currentScreen, rect, texts[13][0], null, '\u0004', 0, 1);
                            currentScreen.addItem(sprite);
                            currentScreen.items[0].layout.translate(0, 55);
                            currentScreen.update();
                            currentScreen.items[0].setEditing(true);
                            startTransition(0, 0);
                            break;
                        }
                        case 79: {
                            currentScreen.clearItems();
                            toRect = new Rect(topRect.left, 23, topRect.right, 95);
                            currentScreen = createInput(texts[27][0], partnerName.toLowerCase(), null, 79, '\u0002', 1);
                            Rect rect = new Rect(0, 0, 90, 33);
                            Sprite sprite = new Sprite(currentScreen, rect, texts[28][0], null, '\u0004', 0, 1);
                            currentScreen.addItem(sprite);
                            currentScreen.items[0].layout.translate(0, 44);
                            currentScreen.update();
                            currentScreen.items[0].setEditing(true);
                            startTransition(0, 0);
                            break;
                        }
                        default:
                            screenMode = 0;
                            break;
                    }

                    currentScreen.update();
                    stateStartTime = System.currentTimeMillis();
                    currentScreen.dirtyFlags |= 255;
                    if (screenMode != 11) {
                        currentScreen.paint(graphics);
                    }
                    break;
                }
                int progress = (int) (now - stateStartTime) * 100 / duration;
                currentScreen.area = interpolateRect(fromRect, toRect, progress);
                currentScreen.dirtyFlags |= 31;
                currentScreen.paint(graphics);
                break;
            }
            case 11: {
                graphics.setClip(0, 0, 128, 117);
                boolean done = false;
                long now;
                if ((now = System.currentTimeMillis()) - stateStartTime <= 500L) {
                    int progress = (int) (now - stateStartTime) * 100 / 500;
                    overlay.area = interpolateRect(fromRect, toRect, progress);
                    overlay.dirtyFlags |= 31;
                } else {
                    overlay.area = toRect;
                    overlay.dirtyFlags |= 255;
                    done = true;
                }
                overlay.paint(graphics);
                if (!done) {
                    break;
                }
                int key;
                if ((key = overlay.handleKey(pressedKeys)) == 2) {
                    pendingSound = 1;
                    overlay.clearItems();
                    switch (overlay.screenId) {
                        case 152:
                            screenMode = 255;
                            break;
                        case 153:
                            profileName = "#";
                            partnerName = "#";
                            saveAllRecords();
                            screenMode = 0;
                            break;
                        case 154:
                            profileName = "#";
                            partnerName = "#";
                            saveRecord(2 + slotIndex);
                            for (int i = 5 + slotIndex * 10; i < 15 + slotIndex * 10; i++) {
                                saveRecord(i);
                            }
                            startTransition(49, 2);
                            break;
                        case 155:
                        case 174:
                            screenMode = 0;
                            if (currentScreen.items[0].kind == '\u0005') {
                                currentScreen.items[0].setEditing(true);
                            }
                            break;
                        case 157:
                            startTransition(75, 1);
                            break;
                        case 158:
                            startTransition(79, 1);
                            break;
                        case 171:
                            isPartnerMode = true;
                            startTransition(74, 1);
                            break;
                        case 172:
                            currentScreen.clearItems();
                            currentScreen = createDialog(texts[22][0], "", null, 1, 69, 'h');
                            currentScreen.update();
                            nextState = 70;
                            screenMode = 12;
                            stateStartTime = System.currentTimeMillis();
                            subStep = (byte) (compatScore + 1);
                            pendingSound = 8 + subStep;
                            break;
                        default:
                            screenMode = 0;
                            break;
                    }
                } else if (key == 1) {
                    pendingSound = 0;
                    switch (overlay.screenId) {
                        case 157:
                            startTransition(50, 8);
                            break;
                        default:
                            screenMode = 0;
                            break;
                    }
                }
                if (screenMode != 11) {
                    overlay.clearItems();
                    overlay = null;
                    System.gc();
                    currentScreen.dirtyFlags = 255;
                    currentScreen.layoutValid = false;
                    currentScreen.update();
                    currentScreen.paint(graphics);
                }
                System.gc();
                break;
            }
            case 12: {
                long now = System.currentTimeMillis();
                currentScreen.dirtyFlags = 255;
                currentScreen.flashStart = now;
                currentScreen.lastBlinkTime = now - 100L;
                currentScreen.blinking = false;
                int elapsed = (int) (now - stateStartTime);
                switch (subStep) {
                    case 0:
                        if (elapsed < 2000) {
                            currentScreen.glow = 0;
                            currentScreen.intensity = elapsed * 255 / 2000;
                            if (currentScreen.intensity > 255) {
                                currentScreen.intensity = 255;
                            }
                        }
                        if (elapsed > 2000 + currentScreen.glow * 150) {
                            currentScreen.showHint = true;
                            if (currentScreen.glow < tables[1][0][1][selectedSign]) {
                                currentScreen.glow++;
                            }
                        }
                        if (elapsed > 1000) {
                            if (currentScreen.points == null) {
                                currentScreen.points = new int[40][3];
                            }
                            if (elapsed < 5000) {
                                if (currentScreen.pointCount < 38) {
                                    currentScreen.points[currentScreen.pointCount][0] = 87 + randomInt(20);
                                    currentScreen.points[currentScreen.pointCount][1] = 90;
                                    currentScreen.pointCount++;
                                }
                            } else {
                                currentScreen.showHint = false;
                                currentScreen.pointCount -= 3;
                                if (currentScreen.pointCount < 0) {
                                    currentScreen.pointCount = 0;
                                }
                                currentScreen.intensity -= 17;
                                currentScreen.glow -= 2;
                                if (currentScreen.intensity < 0) {
                                    currentScreen.intensity = 0;
                                }
                                if (currentScreen.glow < 0) {
                                    currentScreen.glow = 0;
                                }
                            }
                            for (int i = 0; i < currentScreen.pointCount; i++) {
                                currentScreen.points[i][0] += randomInt(4) / 2 + 2 * (currentScreen.points[i][0] < 80 ? 1 : 0)
                                        - 2 * (currentScreen.points[i][0] > 104 ? 1 : 0);
                                if (currentScreen.points[i][1] > 55) {
                                    currentScreen.points[i][1] -= randomInt(3) + 2;
                                } else {
                                    currentScreen.points[i][1] = 90;
                                }
                            }
                        }
                        break;
                    case 1:
                        if (elapsed > 1000 && elapsed <= 4000) {
                            currentScreen.showHint = true;
                            currentScreen.intensity = 0;
                            if (currentScreen.points == null) {
                                currentScreen.points = new int[40][4];
                                currentScreen.glow = 153;
                            }
                            if (currentScreen.pointCount < 38) {
                                currentScreen.points[currentScreen.pointCount][0] = randomInt(50);
                                currentScreen.points[currentScreen.pointCount][1] = randomInt(50);
                                currentScreen.points[currentScreen.pointCount][2] = randomInt(60);
                                currentScreen.points[currentScreen.pointCount][3] = randomInt(60);
                                currentScreen.pointCount++;
                            }
                            break;
                        }
                        if (elapsed > 4000) {
                            currentScreen.intensity++;
                            if (currentScreen.glow > 0) {
                                currentScreen.glow--;
                            } else {
                                currentScreen.glow = 0;
                            }
                            for (int i = 0; i < currentScreen.pointCount; i++) {
                                currentScreen.points[i][0] += currentScreen.points[i][2];
                                currentScreen.points[i][1] += currentScreen.points[i][3];
                                currentScreen.points[i][3] -= 0;
                            }
                            currentScreen.showHint = false;
                        }
                        break;
                    case 2:
                        if (elapsed > 1000) {
                            if (currentScreen.points == null) {
                                currentScreen.points = new int[50][4];
                            }
                            currentScreen.showHint = true;
                            if (elapsed < 5500) {
                                if (currentScreen.pointCount < 48) {
                                    currentScreen.points[currentScreen.pointCount][0] = 0;
                                    currentScreen.points[currentScreen.pointCount][1] = 0;
                                    currentScreen.points[currentScreen.pointCount][2] = randomInt(10);
                                    currentScreen.points[currentScreen.pointCount][3] = 30 + randomInt(20);
                                    currentScreen.pointCount++;
                                }
                            } else {
                                currentScreen.showHint = false;
                                currentScreen.pointCount -= 3;
                                if (currentScreen.pointCount < 0) {
                                    currentScreen.pointCount = 0;
                                }
                            }
                            for (int i = 0; i < currentScreen.pointCount; i++) {
                                currentScreen.points[i][0] += currentScreen.points[i][2];
                                currentScreen.points[i][1] -= currentScreen.points[i][3];
                                currentScreen.points[i][3] -= 3;
                                if (currentScreen.points[i][1] > 200) {
                                    currentScreen.points[i][0] = 0;
                                    currentScreen.points[i][1] = 0;
                                    currentScreen.points[i][2] = randomInt(10);
                                    currentScreen.points[i][3] = 30 + randomInt(20);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (elapsed < 2000) {
                            if (currentScreen.focusRect == null) {
                                currentScreen.focusRect = new Rect(91, 55, 91, 61);
                                fromRect = new Rect(currentScreen.focusRect);
                                toRect = new Rect(currentScreen.focusRect);
                                toRect.translate(-100, 2);
                                toRect.grow(200, -3);
                                currentScreen.intensity = 0;
                                currentScreen.glow = 0;
                                currentScreen.pointCount = 0;
                            }
                            break;
                        }
                        if (elapsed < 2900) {
                            if (currentScreen.glow == 0) {
                                currentScreen.glow = 1;
                            } else {
                                currentScreen.glow = -1;
                            }
                            int progress = (elapsed - 2000) * 100 / 800;
                            currentScreen.blinkInterval = 0;
                            if (progress > 100) {
                                progress = 100;
                            }
                            currentScreen.focusRect = interpolateRect(fromRect, toRect, progress);
                            currentScreen.intensity = 255 * (100 - progress) / 100;
                            if (progress < 80) {
                                currentScreen.intensity += (255 - currentScreen.intensity) / 3;
                            }
                            currentScreen.showHint = true;
                            if (currentScreen.points == null) {
                                currentScreen.points = new int[40][4];
                                currentScreen.pointCount = 0;
                            }
                            if (currentScreen.pointCount < 37) {
                                for (int i = 0; i < 3; i++) {
                                    currentScreen.points[currentScreen.pointCount][0] = randomInt(currentScreen.focusRect.width() * 2);
                                    currentScreen.points[currentScreen.pointCount][1] = randomInt(currentScreen.focusRect.height() * 10);
                                    currentScreen.points[currentScreen.pointCount][2] = 0;
                                    currentScreen.points[currentScreen.pointCount][3] = 15 + randomInt(15);
                                    currentScreen.pointCount++;
                                }
                            }
                            break;
                        }
                        if (elapsed >= 3800) {
                            currentScreen.intensity = 0;
                            if (currentScreen.phase < 0) {
                                currentScreen.phase = 0;
                            }
                            for (int i = 0; i < currentScreen.pointCount; i++) {
                                currentScreen.points[i][1] += currentScreen.points[i][2];
                                currentScreen.points[i][2] += currentScreen.points[i][3];
                                if (currentScreen.points[i][1] > 340) {
                                    currentScreen.points[i][2] = -currentScreen.points[i][2];
                                    currentScreen.points[i][2] /= 2;
                                }
                                if (currentScreen.points[i][2] < 15 && currentScreen.points[i][2] > -15 && currentScreen.points[i][1] > 329) {
                                    currentScreen.points[i][2] = 0;
                                    currentScreen.points[i][3] = 0;
                                }
                                if (elapsed >= 4800) {
                                    currentScreen.showHint = false;
                                }
                            }
                        }
                        break;
                    case 4: {
                        if (currentScreen.focusRect == null) {
                            currentScreen.focusRect = new Rect(89, 0, 92, 67);
                            fromRect = new Rect(currentScreen.focusRect);
                            toRect = new Rect(currentScreen.focusRect);
                            toRect.translate(-3, 0);
                            toRect.grow(6, 0);
                            currentScreen.intensity = 0;
                            currentScreen.pointCount = 0;
                            currentScreen.showHint = true;
                        }
                        if (currentScreen.points == null) {
                            currentScreen.points = new int[20][2];
                            currentScreen.pointCount = 0;
                        }
                        if (elapsed > 1500) {
                            int progress;
                            if ((progress = (elapsed - 1500) * 100 / 1500) > 100) {
                                progress = 100;
                            }
                            currentScreen.focusRect = interpolateRect(fromRect, toRect, progress);
                            currentScreen.intensity = progress / 20;
                            currentScreen.glow = randomInt(2);
                        }
                        if (elapsed > 3500) {
                            currentScreen.showHint = true;
                            if (currentScreen.pointCount < 15) {
                                currentScreen.points[currentScreen.pointCount][0] = 0;
                                currentScreen.points[currentScreen.pointCount][1] = randomInt(10);
                                currentScreen.pointCount++;
                                currentScreen.points[currentScreen.pointCount][0] = 128 - randomInt(10);
                                currentScreen.points[currentScreen.pointCount][1] = 0;
                                currentScreen.pointCount++;
                                currentScreen.points[currentScreen.pointCount][0] = 128;
                                currentScreen.points[currentScreen.pointCount][1] = 118 - randomInt(10);
                                currentScreen.pointCount++;
                            }
                        }
                        for (int i = 0; i < currentScreen.pointCount; i += 3) {
                            currentScreen.points[i][1] += currentScreen.points[i][1] > 118 ? -118 : randomInt(10) + 20;
                        }
                        for (int i = 1; i < currentScreen.pointCount; i += 3) {
                            currentScreen.points[i][0] -= currentScreen.points[i][0] < 0 ? -128 : randomInt(10) + 20;
                        }
                        for (int i = 2; i < currentScreen.pointCount; i += 3) {
                            currentScreen.points[i][1] -= currentScreen.points[i][1] < 0 ? -118 : randomInt(10) + 20;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (elapsed > 3500) {
                    currentScreen.phase = 0;
                } else if (elapsed > 2000) {
                    if (currentScreen.phase < 0) {
                        currentScreen.phase = 0;
                    } else {
                        currentScreen.phase ^= 1;
                    }
                }
                if (now - lastAnimTime > 100L) {
                    if (elapsed < 6500) {
                        currentScreen.rightFrame = currentScreen.leftFrame++;
                        currentScreen.leftFrame %= 3;
                        currentScreen.rightFrame %= 3;
                        lastAnimTime = now;
                    } else {
                        currentScreen.leftFrame = 2;
                        currentScreen.rightFrame = 2;
                    }
                }
                if (elapsed > 8000) {
                    currentScreen.showHint = false;
                    currentScreen.points = null;
                    currentScreen.focusRect = null;
                    switch (nextState) {
                        case 53:
                            currentScreen.clearItems();
                            currentScreen = createInput(texts[10][0], texts[1][0], null, 53, '\u0028', 1);
                            currentScreen.items[0].setEditing(true);
                            screenMode = 0;
                            break;
                        case 57:
                            currentScreen.clearItems();
                            currentScreen = createInput(texts[5][0], texts[1][0], bottomRect, 57, '\u0028', 1);
                            currentScreen.items[0].setEditing(true);
                            screenMode = 0;
                            break;
                        case 70: {
                            currentScreen.clearItems();
                            textIndex = 20 + compatScore;
                            String text = new StringBuffer().append("\r\n#             ")
                                    .append(texts[57][compatScore]).append("\r\n").toString();
                            if (ascendantScore >= 0) {
                                text = new StringBuffer().append(text).append("#             ")
                                        .append(texts[57][ascendantScore]).append("\r\n").toString();
                                textIndex = 28 + pairOffsets[compatScore][ascendantScore];
                            }
                            text = new StringBuffer().append(text).append("\r\n^").toString();
                            currentScreen = createDialog(texts[55][0], new StringBuffer().append(text).append(readText(textIndex)).toString(),
                                    null, 4, 70, 'd');
                            startTransition(0, 4);
                            break;
                        }
                        case 77:
                            fromOwnProfile = true;
                            currentScreen.clearItems();
                            releaseImages(2);
                            selectedSign = userSign;
                            currentScreen = createDialog("", null, bottomRect, 4, 77, 'd');
                            startTransition(0, 4);
                            break;
                        case 172:
                            toRect = new Rect(topRect.left, 34, topRect.right, 85);
                            fromRect = new Rect(topRect.left, 65, topRect.right, 65);
                            overlay = createSnapshotScreen("", readText(3), fromRect, 1, 172, 'e', graphics);
                            break;
                        default:
                            break;
                    }

                    if (screenMode != 11) {
                        currentScreen.update();
                    }
                    stateStartTime = System.currentTimeMillis();
                }
                if (screenMode != 11) {
                    currentScreen.paint(graphics);
                }
                break;
            }
            default:
                break;
        }
        if (pendingSound >= 0) {
            playSound(pendingSound);
            pendingSound = -1;
        }
        System.gc();
    }

    public Game() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void keyPressed(int keyCode) {
        if (keyLockCount > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (keyLockCount > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if ((prevKeys & keyToMask(keyCode)) != 0) {
            keyState &= ~keyToMask(keyCode);
        } else {
            releasedKeys |= keyToMask(keyCode);
        }
    }

    private int keyToMask(int keyCode) {
        switch (keyCode) {
            case -10:
                return 64;
            case -7:
                return 32;
            case -6:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        paused = true;
    }

    public final void requestGc() {
        System.gc();
    }

    public static final void waitFrame(long targetTime) {
        while (System.currentTimeMillis() - frameStart < targetTime) {
            Thread.yield();
        }
    }

    public final void run() {
        screenMode = 1;
        frameCount = 0L;
        while (screenMode != 255) {
            Thread.yield();
            if (keyLockCount > 0) {
                keyLockCount--;
            }
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            waitFrame(50L);
            frameCount++;
        }
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        pressedKeys = ~prevKeys & keyState;
        prevKeys = keyState;
        if (paused) {
            return;
        }
        try {
            drawState(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (releasedKeys != 0) {
            keyState = 0;
        }
        releasedKeys = 0;
        if (timingEnabled) {
            fpsElapsed -= fpsLastTime;
            fpsLastTime = System.currentTimeMillis();
            fpsElapsed += fpsLastTime;
            if (fpsElapsed >= 1000L) {
                fpsElapsed = 0L;
                framesPerSecond = frameCount;
            }
        }
    }

    public final void hideNotify() {
        paused = true;
        hideTime = System.currentTimeMillis();
    }

    public final void showNotify() {
        if (hideTime != 0L) {
            pausedDuration = System.currentTimeMillis() - hideTime;
            hideTime = 0L;
        }
        if (pausedDuration > 0L) {
            stateStartTime += pausedDuration;
            pausedDuration = 0L;
            if (stateStartTime > System.currentTimeMillis()) {
                stateStartTime = System.currentTimeMillis();
            }
        }
        if (currentScreen != null) {
            currentScreen.dirtyFlags = 255;
        }
        paused = false;
    }
}
