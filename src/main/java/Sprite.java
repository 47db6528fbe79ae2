/*
 * Models one on-screen element owned by a CardStack, whose kind decides how it is drawn and
 * edited: kind 4 wraps text into cached per-line images, kind 5 is an editable field with
 * multi-tap digit-key entry, kinds 9 and 6 are labels, and kind 7 draws icons. setText stores or
 * re-wraps the text and calls refreshImages, which renders the Image objects that the painters
 * later blit, offset by the owner's area and bounds. Keys reach handleKey, which for kind 5 runs
 * processKey and then refreshImages to re-render the text and advance the cursor blink. Text and
 * cursor changes OR bits into owner.dirtyFlags.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  /**
   * Selects painter and behaviour: 4 wrapped text, 5 input field, 6 and 9 labels, 7 icons; paint
   * draws nothing for other values.
   */
  public char kind;
  public Rect layout;
  /**
   * paintImages centres when this equals 1; refreshImages centres on bit 1 and indents by 20 px on
   * bit 4.
   */
  public int alignment;
  /**
   * Bit 1 marks the element selected (set by select); bit 2 marks it as being edited (set by
   * setEditing).
   */
  public char stateFlags;
  public boolean selectable;
  /**
   * Must be non-null: setText and every painter read its dirtyFlags, area and bounds.
   */
  public CardStack owner;
  /**
   * The constructor fills four entries, -1 where no icons were given; entries 0 and 1 are drawn by
   * paintIcons, entry 3 inside kind-9 labels.
   */
  public int[] iconIds;

  public String text;
  public int fontMode;

  /**
   * Set by wrapText; lineModes holds each line's font mode and lineImages its cached rendering,
   * null for lines far from the visible area.
   */
  public String lines[];
  public byte lineModes[];
  public Image lineImages[];

  public char lineCount;
  /**
   * Position within the current key's Game.texts[59] string while the same key is pressed
   * repeatedly.
   */
  private int cycleIndex;
  public int scrollOffset;

  /**
   * processKey stops accepting new characters once the cursor reaches this position; wrapText
   * overwrites it with the input length.
   */
  public int maxLength;
  /**
   * Bit flags: 1 and 2 are multi-tap text (2 leaves out keys 0 and 9 and each key's last
   * character), 4 is dd.mm.yyyy date, 0x20 is hh:mm time, 8 is one character per press.
   */
  public int inputMode;
  private int cursorPos;
  private long blinkStart;
  /**
   * Time of the last typed character, or 0; it opens the 1000 ms window for repeat presses and
   * keeps the cursor hidden until refreshImages sees it expire.
   */
  private long lastKeyTime;
  private boolean cursorVisible;
  private int lastKey;

  public char timeValid;
  /**
   * Start time of the kind-6 scroll; while it is 0, paintLabel draws nothing for kind 6.
   */
  public long scrollStart;

  /**
   * The owner is assigned before setText runs because setText marks owner.dirtyFlags and may
   * render images that read owner.area; for kind 4 the label must be non-null since wrapText scans
   * it.
   */
  public Sprite(CardStack card, Rect pos, String label, int[] icons, char kind, int fontMode, int alignment) {

    selectable = false;
    lines = null;
    lineModes = null;
    lineImages = null;
    timeValid = 0;
    this.alignment = 4;
    lineCount = 0;
    scrollOffset = 0;
    maxLength = 10;
    inputMode = 1;
    cursorPos = 0;
    blinkStart = 0;
    lastKeyTime = 0;
    cursorVisible = true;
    cycleIndex = 0;
    lastKey = -1;
    scrollStart = 0;

    this.layout = new Rect(pos);
    this.stateFlags = 0;
    this.owner = card;

    this.iconIds = new int[4];
    for (int i = 0; i < 4; i++) {
      // A non-null icons array is read at indexes 0 to 3, so it needs at least four entries.
      this.iconIds[i] = (icons != null) ? icons[i] : -1;
    }
    this.kind = kind;
    this.alignment = alignment;
    this.fontMode = fontMode;
    setText(label);

    // Kinds 4 and 7 are never selectable, and select returns false for them.
    if (this.kind != 4 && this.kind != 7)
      selectable = true;

    System.gc();
  }

  public final String getText() {
    return text;
  }

  /**
   * Each kind with cached images drops them before refreshImages: kind 4 re-wraps and sizes the
   * layout to 11 px per line (3 lines give height 33), and kinds 9 and 5 get a fresh one-slot
   * array so the single image is redrawn with the new text.
   */
  public final void setText(String newText) {
    owner.dirtyFlags |= 6;
    if (kind == 4) {
      wrapText(newText);
      text = null;
      layout.setSize(-1, lineCount * 11);
      lineImages = null;
      System.gc();
      lineImages = new Image[lineCount];
      refreshImages();
    } else if (kind == 9 || kind == 5) {
      text = newText;
      lineImages = new Image[1];
      System.gc();
      refreshImages();
    } else {
      text = newText;
    }
    System.gc();
  }

  public final boolean select(boolean value) {
    if (!selectable)
      return false;
    if (value)
      stateFlags |= 1;
    else
      stateFlags &= ~1;
    return true;
  }

  /**
   * Starting to edit a kind-5 field restarts the blink with the cursor shown and puts the cursor
   * at 0 for date or time fields (mask 0x24), where typing overwrites fixed positions, or at the
   * end of the text otherwise.
   */
  public final void setEditing(boolean value) {
    if (value) {
      if (kind == 5) {
        blinkStart = System.currentTimeMillis();
        cursorVisible = true;
        lastKeyTime = 0;

        if ((inputMode & 0x24) != 0) {
          cursorPos = 0;
        } else {
          cursorPos = text.length();
        }
        lastKey = -1;
      }
      stateFlags |= 2;
    } else {
      stateFlags &= ~2;
    }
  }

  /**
   * The Rect built from g before dispatch is applied back to g afterwards, undoing what the
   * kind-specific painter changed through clipTo.
   */
  public final void paint(Graphics g) {
    Rect clip = new Rect(g);

    switch (kind) {
    case 5:
      paintInput(g);
      break;
    case 4:
      paintImages(g);
      break;
    case 9:
      paintLabel(g);
      break;
    case 7:
      paintIcons(g);
      break;
    case 6:
      paintLabel(g);
      break;
    }
    clip.applyClip(g);
  }

  /**
   * Fills lines with words measured by Game.measureText in the current font mode; a word joins the
   * line when lineW + w is below the width, followed by a 2 px space if that still fits, else the
   * line closes. With width 50 and three 20 px words, lineW goes 20, 22, 42, 44, and the third
   * word (44 + 20 = 64) opens line two at 22.
   */
  public final void wrapText(String input) {
    // At most 120 lines fit in this buffer.
    String[] wrapped = new String[120];
    String buffer = "";
    char lineIndex = 0;
    int mode = fontMode;
    int lineW = 0;
    int idx = 0, wordPos = 0, nlPos = 0;

    do {
      // '^' and '#' switch the font mode from that point on
      if (input.indexOf('^', idx) == idx)
        mode = 0;
      else if (input.indexOf('#', idx) == idx)
        mode = 1;

      // A word ends at the next space or '\r', whichever comes first, or at the end of the input.
      wordPos = input.indexOf(' ', idx);
      if (wordPos == -1)
        wordPos = input.length();

      nlPos = input.indexOf('\r', idx);
      if (nlPos > -1 && nlPos < wordPos)
        wordPos = nlPos;

      String word = input.substring(idx, wordPos);
      int w = Game.measureText(word, mode);

      if (lineW + w < layout.right - layout.left) {

        buffer = buffer + word;
        lineW += w;

        if (lineW + 2 < layout.right - layout.left) {
          lineW += 2;
          buffer = buffer + " ";
        }

        // At a '\r' the line closes, and wordPos++ makes idx skip both the '\r' and the one
        // character after it.
        if (wordPos == nlPos) {
          wrapped[lineIndex++] = buffer;
          buffer = "";
          lineW = 0;
          wordPos++;
        }
        idx = wordPos + 1;

      } else {

        if (buffer.length() != 0)
          wrapped[lineIndex++] = buffer;
        buffer = word;
        lineW = Game.measureText(word, mode);

        if (lineW + 2 < layout.right - layout.left) {
          lineW += 2;
          buffer = buffer + " ";
        }

        if (wordPos == nlPos) {
          wrapped[lineIndex++] = buffer;
          buffer = "";
          lineW = 0;
          wordPos++;
        }
        idx = wordPos + 1;
      }

    } while (wordPos != input.length());

    if (buffer.length() != 0)
      wrapped[lineIndex++] = buffer;

    lineCount = lineIndex;
    lines = new String[lineCount];
    lineModes = new byte[lineCount];

    // Second pass: a '^' or '#' at the start of a line is stripped and sets the mode for that line
    // and the following ones; a marker placed mid-line stays in the text.
    int currentMode = fontMode;
    for (int i = 0; i < lineCount; i++) {
      if (wrapped[i].length() > 0) {
        if (wrapped[i].charAt(0) == '^') {
          currentMode = 0;
          wrapped[i] = wrapped[i].substring(1);
        } else if (wrapped[i].charAt(0) == '#') {
          currentMode = 1;
          wrapped[i] = wrapped[i].substring(1);
        }
      }
      lines[i] = wrapped[i];
      lineModes[i] = (byte) currentMode;
    }

    // This equals the input length, since the loop stops only when wordPos reaches it.
    maxLength = wordPos;
    System.gc();
  }

  /**
   * Blits cached line images 11 px apart, skipping slots refreshImages left null; anchor 4 (LEFT)
   * or 1 (HCENTER) plus 16 (TOP) gives left- or centre-aligned lines, the centred ones at half the
   * layout width.
   */
  public final void paintImages(Graphics g) {
    Rect absPos = new Rect(layout);
    absPos.translate(owner.area.left + owner.bounds.left, owner.area.top + owner.bounds.top);

    // Nothing is drawn when clipTo returns false.
    if (!absPos.clipTo(g)) {
      return;
    }

    int xOffset = 0;
    int anchor = 4;

    if (alignment == 1) {
      xOffset = layout.width() / 2;
      anchor = 1;
    }

    for (int i = 0; i < lineCount; i++) {
      if (lineImages[i] != null) {

        int yOffset = i * 11;

        g.drawImage(lineImages[i], absPos.left + xOffset, absPos.top + yOffset, anchor + 16);
      }
    }
  }

  /**
   * Draws the rendered text 5 px right of the layout, centred for an 11 px line: top 40 and bottom
   * 60 give y = (100 - 11) / 2 = 44.
   */
  private void paintInput(Graphics g) {
    Rect absPos = new Rect(layout);
    absPos.translate(5 + owner.area.left + owner.bounds.left, owner.area.top + owner.bounds.top);

    if (!absPos.clipTo(g)) {
      return;
    }

    int yPos = (absPos.top + absPos.bottom - 11) / 2;
    g.drawImage(lineImages[0], absPos.left, yPos, 20);

    if ((stateFlags & 2) != 0) {
      if (cursorVisible) {
        // The cursor is a two-pixel bar, 11 px tall, one pixel left of the measured width of the
        // text before cursorPos.
        int cursorX = absPos.left + Game.measureText(text.substring(0, cursorPos), fontMode) - 1;
        int cursorY = absPos.top + 2;

        g.setColor(0x6A0201);
        g.drawLine(cursorX, cursorY, cursorX, cursorY + 11);
        g.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY + 11);
      }
    }

    System.gc();
  }

  private void paintLabel(Graphics g) {
    Rect absPos = new Rect(layout);
    absPos.translate(owner.area.left + owner.bounds.left, owner.area.top + owner.bounds.top);

    if (kind == 6) {
      if (scrollStart == 0) {
        return;
      }
      if ((stateFlags & 1) != 0) {
        // While selected, half the elapsed milliseconds is passed to Game.scaleByPercent as the
        // percentage, so 150 ms passes 75.
        long elapsed = System.currentTimeMillis() - scrollStart;
        scrollOffset = Game.scaleByPercent(layout.left, (int) elapsed * 100 / 200);
      } else if (scrollOffset > 0) {
        // Once deselected, the offset decays on each paint by halving and subtracting 5: 40 gives
        // 15, then 2, then -4, clamped to 0, which also clears scrollStart so later paints draw
        // nothing.
        scrollOffset /= 2;
        scrollOffset -= 5;
        if (scrollOffset <= 0) {
          scrollOffset = 0;
          scrollStart = 0;
        }
      }
      absPos.translate(-scrollOffset, 0);
    }

    Rect visibleArea = new Rect(absPos);
    if (!visibleArea.intersect(owner.area)) {
      return;
    }

    if (kind == 9) {
      g.drawImage(lineImages[0], absPos.left, absPos.top, 20);

      // The selection image is drawn at the left edge, centred vertically (anchor 6 is LEFT |
      // VCENTER), on every screen except 50.
      if (owner.screenId != 50) {
        if ((stateFlags & 1) != 0) {
          g.drawImage(Game.images[11], absPos.left, (absPos.top + absPos.bottom) / 2, 6);
        }
      }
    } else {
      // Kind 6 is built from three fixed images at x offsets 0, 18 and 109, with the text starting
      // at 20 px.
      g.drawImage(Game.images[7], absPos.left, absPos.top, 20);
      g.drawImage(Game.images[6], absPos.left + 18, absPos.top, 20);
      g.drawImage(Game.images[9], absPos.left + 109, absPos.top, 20);

      Game.drawText(text, absPos.left + 20, (absPos.top + absPos.bottom - 11) / 2, g, fontMode);
    }
  }

  /**
   * Draws iconIds[0] and then iconIds[1], both centred in the layout (anchor 3 is HCENTER |
   * VCENTER), so the second covers the first. A negative first id hides both, and an id of 0 or
   * one whose image is unloaded is skipped.
   */
  private void paintIcons(Graphics g) {
    if (iconIds[0] < 0) {
      return;
    }

    Rect absPos = new Rect(layout);
    absPos.translate(owner.area.left + owner.bounds.left, owner.area.top + owner.bounds.top);

    if (!absPos.clipTo(g)) {
      return;
    }

    if (iconIds[0] > 0 && Game.images[iconIds[0]] != null) {

      g.drawImage(Game.images[iconIds[0]], (absPos.left + absPos.right) / 2, (absPos.top + absPos.bottom) / 2, 3);
    }

    if (iconIds[1] > 0 && Game.images[iconIds[1]] != null) {
      g.drawImage(Game.images[iconIds[1]], (absPos.left + absPos.right) / 2, (absPos.top + absPos.bottom) / 2, 3);
    }
  }

  /**
   * Only kind 5 handles keys; the others return 3. The snapshot lets a key that returns 4 but
   * changes neither text nor cursor set Game.pendingSound to 20, as with a right key at the end of
   * a date. refreshImages then redraws the image that setText cleared.
   */
  public final int handleKey(int key) {
    switch (kind) {
    case 5:
      String saveText = text;
      int saveCur = cursorPos;
      int result = processKey(key);

      if (saveText.compareTo(text) == 0 && saveCur == cursorPos && result != 3) {
        Game.pendingSound = 20;
      }

      refreshImages();
      return result;
    }
    return 3;
  }

  /**
   * Returns 4 when the field acts on or rejects a key, and 3 when not editing, for bits 0x10 and
   * 0x20, and for keys no branch takes; bits 1 and 2 return 4 with no change.
   */
  private int processKey(int keyCode) {

    // Highest and lowest allowed digit per position of a dd.mm.yyyy date
    char maxDateDigits[] = { '3', '1', '9', '1', '2', '9', '2', '0', '9', '9' };
    char minDateDigits[] = { '0', '1', '0', '0', '1', '0', '1', '0', '0', '0' };
    // Highest and lowest allowed digit per position of an hh:mm time
    char maxTimeDigits[] = { '2', '3', '9', '5', '9' };
    char minTimeDigits[] = { '0', '0', '0', '0', '0' };

    int keyIndex = -1;

    if ((stateFlags & 2) != 0) {

      if ((keyCode & 0x10) != 0 || (keyCode & 0x20) != 0) {
        return 3;
      }

      if ((keyCode & 1) != 0 || (keyCode & 2) != 0) {
        return 4;
      }

      // In date and time fields bit 4 only moves left, jumping over the separator positions
      // (cursor 3 goes to 1, 6 to 4); in other modes it deletes the character before the cursor
      // and ends any repeat-press run.
      if ((keyCode & 4) != 0) {
        if (cursorPos != 0) {
          Game.pendingSound = 3;
          owner.dirtyFlags |= 6;
          if ((inputMode & 4) != 0) {

            if (cursorPos == 3 || cursorPos == 6) {
              cursorPos -= 2;
            } else {
              if (cursorPos - 1 >= 0) {
                cursorPos--;
              }
            }
            return 4;

          } else if ((inputMode & 0x20) != 0) {

            if (cursorPos == 3) {
              cursorPos -= 2;
            } else {
              if (cursorPos - 1 >= 0) {
                cursorPos--;
              }
            }
            return 4;
          }

          String left = text.substring(0, cursorPos - 1);
          String right = text.substring(cursorPos, text.length());
          text = left + right;
          cursorPos--;
          lastKeyTime = 0;
          lastKey = -1;
          setText(text);
        } else {
          Game.pendingSound = 20;
        }
        return 4;

      } else if ((keyCode & 8) != 0) {
        if (cursorPos + 1 > text.length()) {
          Game.pendingSound = 20;
        } else {
          owner.dirtyFlags |= 6;
          Game.pendingSound = 4;
        }

        if ((inputMode & 4) != 0) {

          if (cursorPos == 1 || cursorPos == 4) {
            cursorPos += 2;
          } else {
            if (cursorPos + 1 <= text.length()) {
              cursorPos++;
            }
          }
          return 4;

        } else if ((inputMode & 0x20) != 0) {

          if (cursorPos == 1) {
            cursorPos += 2;
          } else {
            if (cursorPos + 1 <= text.length()) {
              cursorPos++;
            }
          }
          return 4;
        }

      } else {

        long now = System.currentTimeMillis();
        keyIndex = -1;

        // Bits 256 to 32768 give indexes 0 to 7, 0x10000 gives 8, 0x40000 gives 9 and 0x20000
        // gives 10; 0x80000 returns 4 without any change.
        if ((keyCode & 0x20000) != 0) {
          keyIndex = 10;
        } else if ((keyCode & 256) != 0) {
          keyIndex = 0;
        } else if ((keyCode & 512) != 0) {
          keyIndex = 1;
        } else if ((keyCode & 1024) != 0) {
          keyIndex = 2;
        } else if ((keyCode & 2048) != 0) {
          keyIndex = 3;
        } else if ((keyCode & 4096) != 0) {
          keyIndex = 4;
        } else if ((keyCode & 8192) != 0) {
          keyIndex = 5;
        } else if ((keyCode & 16384) != 0) {
          keyIndex = 6;
        } else if ((keyCode & 32768) != 0) {
          keyIndex = 7;
        } else if ((keyCode & 0x40000) != 0) {
          keyIndex = 9;
        } else if ((keyCode & 0x10000) != 0) {
          keyIndex = 8;
        } else if ((keyCode & 0x80000) != 0) {
          return 4;
        }

        // At full length only a repeated multi-tap press on the last character is accepted
        if (cursorPos == maxLength) {
          if ((now - lastKeyTime >= 1000)
              || (keyIndex != lastKey)
              || ((inputMode & 4) != 0)
              || ((inputMode & 0x20) != 0)
              || ((inputMode & 8) != 0)) {
            keyIndex = -1;
          }
        }

        String newText;

        if (keyIndex != -1) {

          Game.pendingSound = 4;

          if ((now - lastKeyTime < 1000)
              && (keyIndex == lastKey)
              && ((inputMode & 4) == 0)
              && ((inputMode & 0x20) == 0)
              && ((inputMode & 8) == 0)) {

            // Same key pressed again quickly: cycle the character before the cursor
            StringBuffer strBuffer = new StringBuffer(text);

            // In mode 2, keys 0 and 9 never cycle, and the modulus length - 1 keeps each key's
            // last character out of the cycle; other modes cycle through the whole string. Each
            // cycle restarts the 1000 ms window.
            if ((inputMode & 2) != 0) {

              if (keyIndex != 0 && keyIndex != 9) {
                cycleIndex++;
                cycleIndex %= (Game.texts[59][keyIndex].length() - 1);
                char newChar = Game.texts[59][keyIndex].charAt(cycleIndex);
                strBuffer.setCharAt(cursorPos - 1, newChar);
                newText = new String(strBuffer);
                setText(newText);
                lastKeyTime = now;
              }

            } else {

              cycleIndex++;
              cycleIndex %= Game.texts[59][keyIndex].length();
              char newChar = Game.texts[59][keyIndex].charAt(cycleIndex);
              strBuffer.setCharAt(cursorPos - 1, newChar);
              newText = new String(strBuffer);
              setText(newText);
              lastKeyTime = now;
            }
          } else {

            // For a fresh press newText keeps only the text before the cursor, and each branch
            // below appends the chosen character to it.
            newText = text.substring(0, cursorPos);

            // Date entry overwrites the character at the cursor with the key's last character.
            // Positions 0, 3, 6 and 9 are checked against both tables; positions 1, 4 and 7 are
            // checked only when the previous digit is at its bound, so after a day digit 3 at most
            // 1 is allowed, and after a month digit 1 at most 2.
            if ((inputMode & 4) != 0 && keyIndex != 9) {

              char newChar = Game.texts[59][keyIndex]
                  .charAt(Game.texts[59][keyIndex].length() - 1);
              char prevDigit = '0';

              if (cursorPos > 0) {
                prevDigit = newText.charAt(cursorPos - 1);
              }

              if (cursorPos % 3 == 0) {
                if (newChar > maxDateDigits[cursorPos]) {
                  Game.pendingSound = 20;
                  return 4;
                }
                if (newChar < minDateDigits[cursorPos]) {
                  Game.pendingSound = 20;
                  return 4;
                }

              } else if (cursorPos % 3 == 1) {
                if (prevDigit == maxDateDigits[cursorPos - 1]) {
                  if (newChar > maxDateDigits[cursorPos]) {
                    Game.pendingSound = 20;
                    return 4;
                  }
                }
                if (prevDigit == minDateDigits[cursorPos - 1]) {
                  if (newChar < minDateDigits[cursorPos]) {
                    Game.pendingSound = 20;
                    return 4;
                  }
                }
              }

              newText = newText + newChar;
              setText(newText + text.substring(cursorPos + 1, text.length()));

              // The cursor skips the separator after positions 1 and 4, so typing at 1 moves it to
              // 3.
              if (cursorPos == 1 || cursorPos == 4) {
                cursorPos += 2;
              } else {
                cursorPos++;
              }

              cycleIndex = Game.texts[59][keyIndex].length() - 1;
              lastKey = keyIndex;
              lastKeyTime = now;
              // The cursor stays hidden until refreshImages sees lastKeyTime more than 1000 ms
              // old.
              cursorVisible = false;

            } else if ((inputMode & 0x20) != 0 && keyIndex != 9) {

              char newChar = Game.texts[59][keyIndex]
                  .charAt(Game.texts[59][keyIndex].length() - 1);
              char prevDigit = '0';

              if (cursorPos > 0) {
                prevDigit = newText.charAt(cursorPos - 1);
              }

              if (cursorPos % 3 == 0) {
                if (newChar > maxTimeDigits[cursorPos]) {
                  Game.pendingSound = 20;
                  return 4;
                }
                if (newChar < minTimeDigits[cursorPos]) {
                  Game.pendingSound = 20;
                  return 4;
                }

              } else if (cursorPos == 1) {
                if (prevDigit == maxTimeDigits[cursorPos - 1]) {
                  if (newChar > maxTimeDigits[cursorPos]) {
                    Game.pendingSound = 20;
                    return 4;
                  }
                }
                if (prevDigit == minTimeDigits[cursorPos - 1]) {
                  if (newChar < minTimeDigits[cursorPos]) {
                    Game.pendingSound = 20;
                    return 4;
                  }
                }
              }

              newText = newText + newChar;
              setText(newText
                  + text.substring(cursorPos + 1, text.length()));

              if (cursorPos == 1) {
                cursorPos += 2;
              } else {
                cursorPos++;
              }

              cycleIndex = Game.texts[59][keyIndex].length() - 1;
              lastKey = keyIndex;
              lastKeyTime = now;
              cursorVisible = false;

            } else if ((inputMode & 8) != 0 && keyIndex != 9) {

              char newChar = Game.texts[59][keyIndex]
                  .charAt(Game.texts[59][keyIndex].length() - 1);
              newText = newText + newChar;
              setText(newText
                  + text.substring(cursorPos, text.length()));
              cursorPos++;
              cycleIndex = Game.texts[59][keyIndex].length() - 1;
              lastKey = keyIndex;
              lastKeyTime = now;
              cursorVisible = false;

            } else if (((inputMode & 1) != 0 || ((inputMode & 2) != 0 && keyIndex != 0 && keyIndex != 9))) {
              char newChar = Game.texts[59][keyIndex].charAt(0);
              newText = newText + newChar;
              setText(newText
                  + text.substring(cursorPos, text.length()));
              cursorPos++;
              cycleIndex = 0;
              lastKey = keyIndex;
              lastKeyTime = now;
              cursorVisible = false;
            }
          }
          owner.dirtyFlags |= 6;
          return 4;
        }
      }
    }

    System.gc();
    return 3;
  }

  /**
   * Builds only the image slots that are null, so setText clearing the array forces a redraw; for
   * kind 5 it also advances the cursor blink and the time-validity state.
   */
  public final void refreshImages() {
    Rect screenArea = owner.area;
    Rect absPos = new Rect(layout);
    absPos.translate(owner.area.left + owner.bounds.left, owner.area.top + owner.bounds.top);

    if (kind == 4) {

      if (lineImages == null) {
        lineImages = new Image[lineCount];
      }

      // Only lines near the visible area keep a rendered image
      int i = 0;
      while (i < lineCount && absPos.top + (i * 11) < screenArea.top - 11) {
        lineImages[i] = null;
        i++;
      }

      int end = i + 9;
      if (end > lineCount) {
        end = lineCount;
      }

      while (i < end) {

        if (lineImages[i] == null) {
          int w = Game.measureText(lines[i], lineModes[i]);
          // Each line image takes the line's measured width and is 11 px high.
          lineImages[i] = DirectUtils.createImage(w, 11, 0);
          Game.drawText(lines[i], 0, 0, lineImages[i].getGraphics(), lineModes[i]);
        }

        i++;
      }

      while (i < lineCount) {
        lineImages[i] = null;
        i++;
      }

    } else if (kind == 9) {

      if (lineImages == null) {
        lineImages = new Image[1];
      }

      // A kind-9 image exists only while the label overlaps the owner's area; otherwise it is
      // released.
      if (absPos.intersect(screenArea)) {

        if (lineImages[0] == null) {

          boolean hasExtra = false;

          if (owner.screenId == 74 || owner.screenId == 75) {
            hasExtra = true;
          }

          lineImages[0] = DirectUtils.createImage(layout.width(), layout.height(), 0);
          Graphics g = lineImages[0].getGraphics();

          if (hasExtra) {
            if (Game.images[15] != null) {
              g.drawImage(Game.images[15], 28, layout.height() / 2, 3);
            }
            if (iconIds[3] > 0) {
              g.drawImage(Game.images[iconIds[3]], 28, layout.height() / 2, 3);
            }
          }

          int xPos = 0;
          int textWidth = Game.measureText(text, 1);

          if ((alignment & 1) != 0) {

            xPos = (layout.width() - textWidth) / 2;
          } else if ((alignment & 4) != 0) {
            xPos = 20;
          }

          String drawText = text;

          // Shorten text that does not fit and append an ellipsis
          if ((hasExtra || owner.screenId == 14)
              && textWidth > layout.width() - xPos) {

            int ellipsisPos = text.length() - 1;

            // Characters come off the end until the text fits with 6 px to spare, then "..." is
            // appended; in a 100 px area with xPos 0, a 120 px text shrinks to at most 94 px.
            while (textWidth > layout.width() - xPos - 6) {
              textWidth -= Game.measureText(text.substring(ellipsisPos, ellipsisPos + 1),
                  1);
              ellipsisPos--;
            }

            drawText = text.substring(0, ellipsisPos + 1) + "...";
          }

          Game.drawText(drawText, xPos, (layout.height() - 11) / 2, g, fontMode);
        }

      } else {
        lineImages[0] = null;
      }

    } else if (kind == 5) {

      long currentTime = System.currentTimeMillis();

      // After typing, the cursor reappears and the blink restarts once the last key is more than
      // 1000 ms old; otherwise it toggles every 500 ms. Each visible change marks the owner dirty.
      if (lastKeyTime > 0) {
        if (currentTime - lastKeyTime > 1000) {
          cursorVisible = true;
          lastKeyTime = 0;
          blinkStart = currentTime;
          owner.dirtyFlags |= 6;
        }
      } else {
        if (currentTime - blinkStart > 500) {
          cursorVisible = !cursorVisible;
          blinkStart = currentTime;
          owner.dirtyFlags |= 6;
        }
      }

      if ((inputMode & 0x20) != 0) {

        // timeValid is 1 while the time is valid. Dirty bit 32 is raised only when that state
        // changes.
        if (!isTimeInvalid()) {

          if (timeValid == 0) {
            timeValid = 1;
            owner.dirtyFlags |= 32;
          }
        } else {
          if (timeValid == 1) {
            timeValid = 0;
            owner.dirtyFlags |= 32;
          }
        }
      }

      if (lineImages == null) {
        lineImages = new Image[1];
      }

      if (lineImages[0] == null) {
        // The input image has the layout width and the height of one 11 px line.
        lineImages[0] = DirectUtils.createImage(layout.width(), 11, 0);
        Game.drawText(text, 0, 0, lineImages[0].getGraphics(), fontMode);
      }
    }

    System.gc();
  }

  // Returns false only for a date input holding a valid dd.mm.yyyy date
  public final boolean isDateInvalid() {
    if (kind != 5 || ((inputMode & 4) == 0))
      return true;

    try {

      // Day comes from characters 0-1, month from 3-4 and year from 6 on; a non-numeric part
      // throws NumberFormatException and counts as invalid.
      int day = Integer.valueOf(text.substring(0, 2)).intValue();
      int month = Integer.valueOf(text.substring(3, 5)).intValue();
      int year = Integer.valueOf(text.substring(6)).intValue();

      if (day < 1 || day > 31)
        return true;
      if (month < 1 || month > 12)
        return true;
      if (year < 1000 || year > 2099)
        return true;

      // Gregorian leap rule: 2000 is a leap year and 1900 is not, so 29.02.1900 is rejected.
      boolean isLeapYear = (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);

      if (month == 2) {
        if (day > 28 + (isLeapYear ? 1 : 0))
          return true;
      } else if (day == 31) {
        // Day 31 is rejected in months 4 and 6 (even, below 8) and in 9 and 11 (odd, from 8 up),
        // so 31.08 passes and 31.09 fails.
        if (month < 8 && month % 2 == 0)
          return true;
        if (month >= 8 && month % 2 == 1)
          return true;
      }

    } catch (NumberFormatException ex) {

      return true;
    }

    System.gc();

    return false;
  }

  // Returns false only for a time input holding a valid hh:mm time
  public final boolean isTimeInvalid() {
    if (kind != 5 || ((inputMode & 0x20) == 0))
      return true;

    try {

      // Hour comes from characters 0-1 and minute from 3-4; a non-numeric part counts as invalid.
      int hour = Integer.valueOf(text.substring(0, 2)).intValue();
      int minute = Integer.valueOf(text.substring(3, 5)).intValue();

      if (hour < 0 || hour > 23)
        return true;
      if (minute < 0 || minute > 59)
        return true;

    } catch (NumberFormatException ex) {

      return true;
    }

    System.gc();

    return false;
  }
}
