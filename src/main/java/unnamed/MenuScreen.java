/*
 * Shows a framed, scrollable text box whose layout, text, sprites and colours come from one row of
 * the GameState tables. loadPage reads that row, sizes and places the box, parses an optional
 * header, and runs layoutLines in counting mode to find the line count and the range of selectable
 * lines. handleInput turns bits of PngLoader.keyState into scrolling, inline-tag activation or
 * listener calls, and paint draws the backdrop, frame, scroll bar, text (through paintLines) and
 * option icons. The text holds 12-character '#' tags whose second character picks their kind.
 * layoutLines and paintLines must apply the same wrapping rules, because lineIndex/lineStart pairs
 * found by one are drawn by the other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Scratch table shared by all instances and refilled by paintLines for each drawable tag on
     * the current line: [0] text offset, [1] kind (0 sprite, 1 label), [2] sprite or label index,
     * [3] frame, [4] fixed x or -100 for inline x. It has ten rows, so a line can hold at most ten
     * such tags.
     */
    private static int[][] slots = new int[10][5];
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Rows of text that fit inside the padding; loadPage caps it at totalLines when the text is
     * shorter.
     */
    private int visibleLines;
    private int totalLines;
    public int contentX;
    public int contentY;
    public int lineX;
    private int contentWidth;
    private int contentHeight;
    /**
     * Absolute wrapped-line number of the highlighted line; it stays between cursorStartLine and
     * cursorEndLine while hasCursor is set.
     */
    private int cursorLine;
    public int highlightY;
    /**
     * Frame numbers for the left and right selector ends drawn in paintLines; loadPage resets them
     * to 0 and 2.
     */
    public int marker;
    public int frameIndex;
    public int scrollOffset;
    private int[] metrics;
    private StringBuffer text;
    /**
     * Text offset where wrapping begins: 0 for a new page, past the 13-character header when one
     * is found, or just after the previous page's end when continuing.
     */
    private int pageStart;
    private int textLength;
    /**
     * Text offset and line number of the first visible line; the scroll methods always update both
     * together through layoutLines so they stay in step.
     */
    private int lineStart;
    private int lineIndex;
    private boolean hasCursor;
    private boolean plainFill;
    private boolean noText;
    private boolean hasHeader;
    private int fillColor;
    private int backgroundColor;
    private int cursorColor;
    private int scrollBarColor;
    private int leftOption;
    private int rightOption;
    public static int optionY;
    public static int leftOptionX;
    public static int rightOptionX;
    private AnimatedSprite cornerTile;
    private AnimatedSprite topEdge;
    private AnimatedSprite sideEdge;
    private AnimatedSprite selectorSprite;
    private AnimatedSprite optionSprite;
    private AnimatedSprite fillTile;
    private AnimatedSprite backgroundTile;
    private int tileCols;
    private int tileRows;
    private int fillCols;
    private int fillRows;
    private AnimatedSprite iconSprite;
    private boolean iconFlag;
    private int iconSide;
    private int iconX;
    private int iconY;
    private AnimatedSprite font;
    public int lineHeight;
    private int alignment;
    private int cursorStartLine;
    private int cursorEndLine;
    /**
     * Values of lineIndex that put cursorStartLine or cursorEndLine on the bottom visible row,
     * clamped at 0; cursorMaxLine is also the scroll limit when there is no cursor.
     */
    private int cursorMinLine;
    private int cursorMaxLine;
    private int leftAction;
    private int rightAction;
    public boolean active;
    public int wrapMode;
    public int pageIndex;
    public static GameLoop listener;
    /**
     * Advance of font frame 0, which is the frame for character code 32; inline widths subtract it
     * because the tag's placeholder space is measured again afterwards.
     */
    private static int spaceWidth;
    private int mode;

    /**
     * Sets default colours and actions, then loads the page; the option positions are computed
     * after loadPage because they read optionSprite and metrics from it.
     */
    public MenuScreen(int page, GameLoop game) {
        fillColor = 0;
        backgroundColor = 16777215;
        cursorColor = 255;
        scrollBarColor = 0;
        alignment = 1;
        leftAction = 2;
        rightAction = 0;
        listener = game;
        loadPage(page);
        // These coordinates are static, so the most recently constructed screen sets them for all
        // instances. Example: viewWidth 176, optionSprite.width 20, metrics[8] 2 gives
        // leftOptionX -8 and rightOptionX 164, each centring the icon on a point metrics[8] in
        // from the edge.
        optionY = GameState.viewHeight - optionSprite.height / 2 - metrics[8];
        leftOptionX = metrics[8] - optionSprite.width / 2;
        rightOptionX = GameState.viewWidth - optionSprite.width / 2 - metrics[8];
    }

    /**
     * A non-negative page loads that row from its start. A negative value continues the same
     * label, starting where the last counting pass cut textLength short at a "#W" tag.
     */
    public void loadPage(int page) {
        int maxHeight = 0;
        PngLoader.keyRepeatEnabled = false;
        if (page >= 0) {
            wrapMode = 0;
            pageIndex = page;
            pageStart = 0;
        } else {
            // Must read textLength before it is reset from the label below; textLength + 1 is the
            // offset of the '#' of the tag that ended the previous page.
            pageStart = textLength + 1;
        }
        noText = plainFill = hasCursor = hasHeader = false;
        active = true;
        alignment = 1;
        iconSprite = null;
        iconFlag = false;
        lineStart = lineIndex = marker = 0;
        frameIndex = 2;
        // Row fields used here: [0] label or -1, [1]-[4] left, top, width, maximum height, [5]
        // sprite set and palette, [6]/[7] default actions, [8] alignment, [9]/[10] options, [11]
        // font, [12] hint and top clamp, [13] alpha, [14] mode, [15] metrics row.
        int[] attrs = GameState.pageTable[pageIndex];
        metrics = GameState.metricTable[attrs[15]];
        // Only values 1 to 4 replace the default alignment of 1.
        if (attrs[8] != 0 && attrs[8] <= 4) {
            alignment = attrs[8] & 0x7;
        }
        left = attrs[1];
        top = attrs[2];
        width = attrs[3];
        leftAction = attrs[6];
        rightAction = attrs[7];
        maxHeight = attrs[4];
        // Negative width codes: -1 fills the screen less twice metrics[2]; -2 and below index
        // GameState.positions, so -2 reads positions[0] and -3 reads positions[1].
        if (attrs[3] < 0) {
            if (attrs[3] == -1) {
                width = GameState.viewWidth - metrics[2] * 2;
            } else {
                width = GameState.positions[-1 * attrs[3] - 2];
            }
        }
        if (attrs[4] < 0) {
            if (attrs[4] == -1) {
                maxHeight = GameState.viewHeight;
            } else {
                maxHeight = GameState.positions[-1 * attrs[4] - 2];
            }
        }
        if (attrs[0] == -1) {
            noText = true;
        } else {
            text = GameState.labels[attrs[0]];
            textLength = text.length();
            // A leading "#W" header carries the icon and the default action
            if (text.charAt(0) == '#' && text.charAt(1) == 'W') {
                // Header layout after "#W": one digit for side (1 or 2 puts an icon left or
                // right), three digits for sprite index, two digits for frame, and one digit for
                // the default left action; 13 characters are then skipped.
                wrapMode = PngLoader.readDecimal(text, pageStart + 2, 1);
                if (wrapMode == 1 || wrapMode == 2) {
                    int frame = PngLoader.readDecimal(text, pageStart + 3, 3);
                    iconSide = wrapMode;
                    iconSprite = GameState.sprites[frame];
                    if (iconSprite != null) {
                        frame = PngLoader.readDecimal(text, pageStart + 6, 2);
                        // Frame 99 means start at frame 0 and let paint advance the icon every
                        // frame.
                        if (frame == 99) {
                            iconFlag = true;
                            frame = 0;
                        }
                        iconSprite.setFrame(frame);
                        // Grows the box so the icon plus top and bottom padding always fits.
                        if (maxHeight < iconSprite.height + (metrics[4] +
                                metrics[6]) * 2) {
                            maxHeight = iconSprite.height +
                                    (metrics[4] + metrics[6]) * 2;
                        }
                    }
                }
                leftAction = PngLoader.readDecimal(text, pageStart + 8, 1);
                pageStart += 13;
                hasHeader = true;
            }
        }
        // The sprite set supplies, in order, corner, horizontal edge, vertical edge, selector,
        // option icon, fill tile and background tile; a missing fill tile switches to a solid
        // colour fill.
        AnimatedSprite[] parts = GameState.levelSprites[attrs[5]];
        font = GameState.buttons[attrs[11]];
        cornerTile = parts[0];
        topEdge = parts[1];
        sideEdge = parts[2];
        selectorSprite = parts[3];
        optionSprite = parts[4];
        fillTile = parts[5];
        backgroundTile = parts[6];
        int[] palette = GameState.colorPalettes[attrs[5]];
        if (palette != null) {
            fillColor = palette[0];
            backgroundColor = palette[1];
            cursorColor = palette[2];
            scrollBarColor = palette[3];
        }
        if (fillTile == null) {
            plainFill = true;
        }
        mode = attrs[14];
        lineHeight = font.height;
        // Height is snapped to whole lines. Example: maxHeight 100, metrics[4] 4, metrics[6] 2,
        // lineHeight 12 gives (100 - 12) / 12 = 7 lines and height 12 + 84 = 96.
        visibleLines = (maxHeight - (metrics[4] + metrics[6]) * 2) / lineHeight;
        height = (metrics[4] + metrics[6]) * 2 + visibleLines * lineHeight;
        if (left < 0) {
            if (left == -1) {
                // The shift binds looser than the subtraction, so this is (viewWidth - width) /
                // 2, which centres the box.
                left = GameState.viewWidth - width >> 1;
            } else {
                left = GameState.positions[-1 * left - 2];
            }
        }
        if (top < 0) {
            if (top == -1) {
                top = GameState.viewHeight - height >> 1;
            } else {
                top = GameState.positions[-1 * top - 2];
            }
        }
        // Row field 12 equal to 1 keeps the box from rising above GameState.topLimit.
        if (attrs[12] == 1 && top < GameState.topLimit) {
            top = GameState.topLimit;
        }
        // Must run before counting, since wrapping measures against contentWidth.
        layout();
        if (!noText) {
            // Counting pass: 10000 is used as the target line so it returns the total instead of
            // an offset. It also sets the cursor range, may set hasCursor and centred alignment,
            // and may shorten textLength at a "#W" tag.
            totalLines = layoutLines(10000, true);
            if (visibleLines > totalLines) {
                visibleLines = totalLines;
                // A box that holds a header icon keeps its height so the icon still fits;
                // otherwise it shrinks to the text and is re-centred only when the row asked for
                // centring.
                if (!hasHeader || (hasHeader && iconSprite == null)) {
                    height = (metrics[4] + metrics[6]) * 2 +
                            visibleLines * lineHeight;
                    if (attrs[2] == -1) {
                        top = GameState.viewHeight - height >> 1;
                    }
                    layout();
                }
            }
            cursorMinLine = cursorStartLine - visibleLines + 1;
            cursorMaxLine = cursorEndLine - visibleLines + 1;
            if (cursorMinLine < 0) {
                cursorMinLine = 0;
            }
            if (cursorMaxLine < 0) {
                cursorMaxLine = 0;
            }
            scrollOffset = 0;
        }
        leftOption = attrs[9];
        rightOption = attrs[10];
        if (backgroundTile != null) {
            // Ceiling division so partial tiles cover the edge: a width of 176 with 32-pixel tiles
            // gives 5 plus 1, so 6 columns.
            tileCols = GameState.viewWidth / backgroundTile.width +
                    ((GameState.viewWidth % backgroundTile.width != 0)
                    ? 1 : 0);
            tileRows = GameState.viewHeight / backgroundTile.height +
                    ((GameState.viewHeight % backgroundTile.height != 0)
                    ? 1 : 0);
        }
        if (fillTile != null) {
            // The fill grid covers the box inside the border thickness metrics[3] by metrics[4],
            // also rounded up; paint clips the overhang.
            fillCols = (width - metrics[3] * 2) / fillTile.width +
                    (((width - metrics[3] * 2) % fillTile.width != 0)
                    ? 1 : 0);
            fillRows = (height - metrics[4] * 2) / fillTile.height +
                    (((height - metrics[4] * 2) % fillTile.height != 0)
                    ? 1 : 0);
        }
        GameState.showHint = (attrs[12] == 1);
        updateSprites(attrs[13]);
        spaceWidth = font.getFrameData(6, 0);
    }

    /**
     * With a positive alpha, every present sprite gets that alpha and setTranslucent(true);
     * otherwise each gets setTranslucent(false). This means a page without alpha clears the state
     * set by an earlier page.
     */
    private void updateSprites(int alpha) {
        boolean translucent = false;
        if (alpha > 0) {
            if (font != null) {
                font.setAlpha(alpha);
            }
            if (cornerTile != null) {
                cornerTile.setAlpha(alpha);
            }
            if (topEdge != null) {
                topEdge.setAlpha(alpha);
            }
            if (sideEdge != null) {
                sideEdge.setAlpha(alpha);
            }
            if (selectorSprite != null) {
                selectorSprite.setAlpha(alpha);
            }
            if (optionSprite != null) {
                optionSprite.setAlpha(alpha);
            }
            if (fillTile != null) {
                fillTile.setAlpha(alpha);
            }
            if (backgroundTile != null) {
                backgroundTile.setAlpha(alpha);
            }
            translucent = true;
        }
        if (font != null) {
            font.setTranslucent(translucent);
        }
        if (cornerTile != null) {
            cornerTile.setTranslucent(translucent);
        }
        if (topEdge != null) {
            topEdge.setTranslucent(translucent);
        }
        if (sideEdge != null) {
            sideEdge.setTranslucent(translucent);
        }
        if (selectorSprite != null) {
            selectorSprite.setTranslucent(translucent);
        }
        if (optionSprite != null) {
            optionSprite.setTranslucent(translucent);
        }
        if (fillTile != null) {
            fillTile.setTranslucent(translucent);
        }
        if (backgroundTile != null) {
            backgroundTile.setTranslucent(translucent);
        }
    }

    /**
     * The text area is inset by border plus padding on every side; an icon takes its width +
     * metrics[5] of that width, on the left for side 1 and on the right otherwise, and is centred
     * vertically.
     */
    private void layout() {
        contentX = left + (metrics[3] + metrics[5]);
        contentWidth = width - (metrics[3] + metrics[5]) * 2;
        contentY = top + (metrics[4] + metrics[6]);
        contentHeight = height - (metrics[4] + metrics[6]) * 2;
        if (iconSprite != null) {
            int space = iconSprite.width + metrics[5];
            if (iconSide == 1) {
                iconX = contentX;
                contentX += space;
                contentWidth -= space;
            } else {
                contentWidth -= space;
                iconX = contentX + contentWidth + metrics[5];
            }
            iconY = contentY + (contentHeight - iconSprite.height >> 1);
        }
    }

    /**
     * Keys are handled in a fixed order, and several branches clear PngLoader.keyState so that
     * later tests in the same call see no bits and one key press triggers one action.
     */
    public void handleInput() {
        if (!active) {
            return;
        }
        if (!noText) {
            if ((PngLoader.keyState & 0x1) == 1 ||
                    (PngLoader.keyState & 0x40) == 64) {
                scrollUp();
            }
            if ((PngLoader.keyState & 0x2) == 2 ||
                    (PngLoader.keyState & 0x1000) == 4096) {
                scrollDown();
            }
            // Records how far the cursor sits below the first selectable line.
            scrollOffset = cursorLine - cursorStartLine;
        }
        if ((PngLoader.keyState & 0x10000) == 65536 ||
                (PngLoader.keyState & 0x200) == 512) {
            // With selectable tags, the tag on the cursor line is activated with action 0;
            // otherwise the page's default action pair goes to the listener.
            if (hasCursor) {
                activateLink(layoutLines(cursorLine, false), 0);
            } else {
                listener.handleInput(leftAction, rightAction);
            }
            PngLoader.keyState = 0;
        }
        // Bits 0x8 and 0x4 act only when a cursor exists, stepping the option forward (1) or
        // backward (2); bits 0x400 and 0x100 do so even without a cursor.
        if ((hasCursor && (PngLoader.keyState & 0x8) == 8) ||
                (PngLoader.keyState & 0x400) == 1024) {
            activateLink(layoutLines(cursorLine, false), 1);
            PngLoader.keyState = 0;
        }
        if ((hasCursor && (PngLoader.keyState & 0x4) == 4) ||
                (PngLoader.keyState & 0x100) == 256) {
            activateLink(layoutLines(cursorLine, false), 2);
            PngLoader.keyState = 0;
        }
        int action = -1;
        int actionArg = 0;
        // Option slots map through GameState.softKeyTable to an action ([1]) and argument ([2]); if
        // both option keys are set, the right one wins because it is checked last.
        if (leftOption != -1 &&
                ((PngLoader.keyState & 0x20000) == 131072 ||
                (PngLoader.keyState & 0x4000) == 16384)) {
            action = GameState.softKeyTable[leftOption][1];
            actionArg = GameState.softKeyTable[leftOption][2];
        }
        if (rightOption != -1 &&
                ((PngLoader.keyState & 0x40000) == 262144 ||
                (PngLoader.keyState & 0x8000) == 32768)) {
            action = GameState.softKeyTable[rightOption][1];
            actionArg = GameState.softKeyTable[rightOption][2];
        }
        if (action != -1) {
            // Action 99 activates the cursor line's tag, and action 9 on a header page sends the
            // header's default action in its place.
            if (hasCursor && action == 99) {
                activateLink(layoutLines(cursorLine, false), 0);
            } else if (hasHeader && action == 9) {
                listener.handleInput(leftAction, rightAction);
            } else {
                listener.handleInput(action, actionArg);
            }
            PngLoader.keyState = 0;
        }
        // With a cursor, all remaining key bits are dropped after every call.
        if (hasCursor) {
            PngLoader.keyState = 0;
        }
    }

    public void scrollUp() {
        // With fewer than four visible rows, all key bits are cleared, so a later scrollDown or
        // confirm test in the same handleInput call sees nothing.
        if (visibleLines < 4) {
            PngLoader.keyState = 0;
        }
        if (hasCursor) {
            if (cursorLine <= cursorStartLine) {
                // Wrapping places the last selectable line on the bottom row, using cursorMaxLine
                // as the first visible line.
                cursorLine = cursorEndLine;
                lineIndex = cursorMaxLine;
                if (lineIndex < 0) {
                    lineIndex = 0;
                }
                lineStart = layoutLines(lineIndex, false);
                return;
            }
            // No scroll is needed while the new cursor line is still at or below lineIndex.
            if (--cursorLine >= lineIndex) {
                return;
            }
        }
        if (lineIndex == 0) {
            return;
        }
        int scroll = lineIndex - 1;
        lineStart = layoutLines(scroll, false);
        lineIndex = scroll;
    }

    /**
     * Mirrors scrollUp: the cursor wraps from the last selectable line to the first, and the view
     * moves one line once the cursor passes the bottom row. Scrolling stops at cursorMaxLine.
     * Example without cursor: 10 lines and 7 rows give cursorEndLine 9 and a limit of 3.
     */
    public void scrollDown() {
        if (visibleLines < 4) {
            PngLoader.keyState = 0;
        }
        if (hasCursor) {
            if (cursorLine >= cursorEndLine) {
                cursorLine = cursorStartLine;
                lineIndex = cursorMinLine;
                if (lineIndex < 0) {
                    lineIndex = 0;
                }
                lineStart = layoutLines(lineIndex, false);
                return;
            }
            if (++cursorLine < lineIndex + visibleLines) {
                return;
            }
        }
        if (lineIndex == cursorMaxLine) {
            return;
        }
        int scroll = lineIndex + 1;
        lineStart = layoutLines(scroll, false);
        lineIndex = scroll;
    }

    /**
     * Scans forward from the offset of the cursor line to the first '#' with at least twelve
     * characters left, and acts on its kind. Tag fields: [1] kind, [2]-[4] a three-digit object,
     * [5]-[6] a two-digit item, [7]-[8] two more digits (for H, [8] is one digit naming a
     * counter). A and O/I tags always end the scan; an H tag whose counter is not 1 lets it
     * continue.
     */
    private void activateLink(int i, int action) {
        scrollOffset = cursorLine - cursorStartLine;
        for (; i < textLength; ++i) {
            if (text.charAt(i) == '#' && i + 11 < textLength) {
                char id = text.charAt(i + 1);
                int obj = PngLoader.readDecimal(text, i + 2, 3);
                int item = PngLoader.readDecimal(text, i + 5, 2);
                if (id == 'A') {
                    // An A tag responds only to action 0; other actions stop the scan without a
                    // call.
                    if (action != 0) {
                        break;
                    }
                    listener.handleInput(obj, item);
                    break;
                } else if (id == 'H' && action == 0) {
                    int holder = PngLoader.readDecimal(text, i + 8, 1);
                    if (GameState.waveCounts[holder] == 1) {
                        listener.handleInput(obj, item);
                        break;
                    }
                } else if (id == 'O' || id == 'I') {
                    // Cycle the option value; restore it if the listener rejects it
                    int noption = PngLoader.readDecimal(text, i + 2, 3);
                    // optionTable[n][0] is the current choice, and the choices themselves sit at
                    // [1] to [length - 1]. Forward wraps from length - 2 to 0 and backward from 0
                    // to length - 2. Example: length 4 cycles 0, 1, 2.
                    int optionOffset = GameState.optionTable[noption][0];
                    int woptionOffset = optionOffset;
                    if (action == 2) {
                        if (--optionOffset == -1) {
                            optionOffset = GameState.optionTable[noption].length -
                                    2;
                        }
                    } else if (++optionOffset == GameState.optionTable[noption].length - 1) {
                        optionOffset = 0;
                    }
                    GameState.optionTable[noption][0] = optionOffset;
                    item = PngLoader.readDecimal(text, i + 5, 2);
                    // The action goes in the upper 16 bits and the tag's two-digit value in the
                    // lower bits; an item of 0 changes the choice without calling the listener.
                    int arg = action << 16 | PngLoader.readDecimal(text, i + 7, 2);
                    if (item != 0 && !listener.handleInput(item, arg)) {
                        GameState.optionTable[noption][0] = woptionOffset;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Walks the wrapped text. Returns the text offset of line {@code lines},
     * or, in counting mode ({@code flag}), the number of lines while also
     * recording the selectable range.
     */
    public int layoutLines(int lines, boolean flag) {
        // A line that holds a '#' tag never wraps by width, so it ends only at a newline or the
        // end of the text.
        int allLines = 0;
        int lastCursorLine = 0;
        if (flag) {
            cursorStartLine = -1;
            cursorEndLine = -1;
        }
        // Each outer pass lays out one wrapped line starting at cur and then moves cur to the
        // start of the next line.
        for (int cur = pageStart; cur < textLength; ++cur) {
            int charCount = 0;
            int lastWidth = 0;
            boolean leading = true;
            int breakPos = 0;
            boolean noBreak = true;
            boolean hasTag = false;
            boolean inserted = false;
            int i;
            // Pre-scan up to the next newline to learn whether this line carries a tag.
            for (i = cur; i < textLength; ++i) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    break;
                }
                if (ch == '#') {
                    hasTag = true;
                    break;
                }
            }
            for (i = cur; i < textLength; ++i) {
                char ch1 = text.charAt(i);
                // Spaces (and the last character) are break points; leading spaces are skipped by
                // moving the line start itself.
                if (!hasTag && (ch1 == ' ' || i == textLength - 1)) {
                    if (leading) {
                        ++cur;
                        continue;
                    }
                    breakPos = i;
                    noBreak = false;
                } else {
                    leading = false;
                }
                if (ch1 == '\n') {
                    ++charCount;
                    break;
                }
                if (ch1 == '#') {
                    char mt = text.charAt(i + 1);
                    boolean enabled = isEnabled(text, i);
                    // In counting mode a disabled tag is skipped whole (12 characters), and the
                    // line restarts after it with fresh measurements.
                    if (flag) {
                        if (!enabled) {
                            i += 12;
                            charCount = 0;
                            lastWidth = 0;
                            leading = true;
                            breakPos = i + 1;
                            noBreak = true;
                            hasTag = true;
                            continue;
                        }
                        // The first selectable tag turns on the cursor at its line and forces
                        // alignment 4, which paintLines draws as centred.
                        if (mt == 'A' || mt == 'O' || mt == 'I') {
                            lastCursorLine = allLines;
                            if (cursorStartLine == -1) {
                                cursorStartLine = allLines;
                                cursorLine = allLines;
                                hasCursor = true;
                                alignment = 4;
                            }
                        } else if (mt == 'W' && wrapMode > 0) {
                            --i;
                            textLength = i;
                            --allLines;
                            hasTag = true;
                            break;
                        }
                    } else if (!enabled && mt != 'R' && mt != 'P') {
                        ++lines;
                        mt = ' ';
                    }
                    if (mt == 'P') {
                        int ch = PngLoader.readDecimal(text, i + 2, 3);
                        AnimatedSprite obj = GameState.sprites[ch];
                        if (obj != null) {
                            inserted = true;
                            lastWidth += obj.width - spaceWidth;
                        }
                    } else if (mt == 'O' || mt == 'I') {
                        int ch = PngLoader.readDecimal(text, i + 2, 3);
                        int option = GameState.optionTable[ch][0] + 1;
                        if (mt == 'O') {
                            StringBuffer label = GameState.labels[GameState.optionTable[ch][option]];
                            lastWidth += PngLoader.measureTextWidth(font,
                                    label, 0);
                        } else {
                            int spriteIndex = GameState.optionTable[ch][option] >> 16 & 0xFFFF;
                            AnimatedSprite obj = GameState.sprites[spriteIndex];
                            if (obj != null) {
                                lastWidth += obj.width - spaceWidth;
                            }
                        }
                        inserted = true;
                    } else if (mt == 'R') {
                        int ch = PngLoader.readDecimal(text, i + 2, 3);
                        StringBuffer atl = GameState.labels[ch];
                        lastWidth += PngLoader.measureTextWidth(font, atl, 0);
                        inserted = true;
                    } else {
                        i += 11;
                        hasTag = true;
                        continue;
                    }
                    i += 11;
                    // An inline tag becomes a break point after itself, and charCount grows by 11
                    // here and by 1 below, so it covers all 12 characters.
                    if (inserted) {
                        ch1 = ' ';
                        breakPos = i + 1;
                        noBreak = false;
                        leading = false;
                        charCount += 11;
                    }
                }
                lastWidth += charWidth(ch1);
                // On overflow, a break found earlier cuts the line back to it; a single long word
                // with no break is split at the overflow.
                if (lastWidth > contentWidth && !hasTag) {
                    if (ch1 != ' ' && !noBreak) {
                        charCount = breakPos - cur;
                    }
                    break;
                }
                ++charCount;
            }
            // Returns the start offset once the requested line is reached; counting mode uses an
            // unreachable target, so it gets here only at the end.
            if (allLines == lines) {
                return cur;
            }
            // A tag line ends at the scan position i, and a plain line ends at cur + charCount.
            if ((hasTag ? i : cur + charCount) == textLength) {
                if (flag) {
                    if (cursorEndLine == -1) {
                        if (hasCursor) {
                            cursorEndLine = lastCursorLine;
                        } else {
                            cursorEndLine = allLines;
                        }
                    }
                    // The count returned is one more than the last line number; lineStart is
                    // rewound so the view starts at the top.
                    lineStart = pageStart;
                    ++allLines;
                    return allLines;
                }
                return cur;
            }
            if (!hasTag) {
                // The loop's ++ then sets cur to cur + charCount; for a tag line, cur = i, so the
                // ++ steps over the newline at i.
                cur += charCount - 1;
            } else {
                cur = i;
            }
            ++allLines;
        }
        // Reached when there is no text at or after pageStart, for example when pageStart is at or
        // past textLength.
        return -1;
    }

    /**
     * Draws the wrapped lines from lineStart/lineIndex downward, using the same rules as
     * layoutLines, and returns the y after the last line handled. Lines above the clip are
     * measured but not drawn, and drawing stops once a line passes the bottom of clip 4, which
     * paint has set to the text area.
     */
    public int paintLines(Graphics graphics) {
        int locY = contentY;
        int topLimit = AnimatedSprite.getClipRect(4)[1] - lineHeight;
        int bottomLimit = AnimatedSprite.getClipRect(4)[1] +
                AnimatedSprite.getClipRect(4)[3];
        int lineOn = lineIndex;
        // -100 means the cursor line is not on screen; the selector below is drawn only when a
        // visible line sets it.
        highlightY = -100;
        for (int cur = lineStart; cur < textLength; ++cur) {
            // Without a selector sprite, the cursor line is shown as a filled bar in cursorColor.
            if (hasCursor && selectorSprite == null &&
                    lineOn == cursorLine) {
                AnimatedSprite.applyClip(graphics, 4);
                graphics.setColor(cursorColor);
                graphics.fillRect(contentX, locY, contentWidth,
                        lineHeight);
            }
            if (hasCursor && lineOn == cursorLine) {
                highlightY = locY;
            }
            int charCount = 0;
            int realWidth = 0;
            int breakPos = 0;
            int firstWidth = 0;
            int oldWidth = 0;
            boolean wordDone = true;
            boolean endedLine = false;
            boolean newLine = true;
            boolean lineBreak = false;
            int length = 0;
            int offsetX = -100;
            int i;
            for (i = cur; i < textLength; ++i) {
                if (text.charAt(i) == '\n') {
                    break;
                }
                if (text.charAt(i) == '#') {
                    lineBreak = true;
                    break;
                }
            }
            for (i = cur; i < textLength; ++i) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    if (!lineBreak && i > 0 && text.charAt(i - 1) != ' ') {
                        newLine = true;
                    }
                    endedLine = true;
                    break;
                }
                boolean hasImage = false;
                if (ch == '#') {
                    char nextChar = text.charAt(i + 1);
                    // A disabled tag is skipped and the line restarts after it, matching the
                    // counting pass.
                    if (!isEnabled(text, i)) {
                        i += 12;
                        breakPos = i;
                        realWidth = 0;
                        firstWidth = 0;
                        wordDone = true;
                        charCount = 0;
                        cur = i + 1;
                        continue;
                    }
                    // P tag fields: three-digit sprite, two-digit flags and two-digit frame. Flag
                    // bits 1, 4 and 2 pin the sprite to the left, centre or right of the text
                    // area. Bit 8 advances the frame and writes it back into the label text, so
                    // the animation state lives in the buffer.
                    if (nextChar == 'P') {
                        int number = PngLoader.readDecimal(text, i + 2, 3);
                        int wrapInteger = PngLoader.readDecimal(text, i + 5, 2);
                        int xDecimal = PngLoader.readDecimal(text, i + 7, 2);
                        AnimatedSprite anim = GameState.sprites[number];
                        if (anim != null) {
                            offsetX = -100;
                            if ((wrapInteger & 1) == 1) {
                                offsetX = contentX;
                            } else if ((wrapInteger & 4) == 4) {
                                offsetX = contentX +
                                        (contentWidth - anim.width >> 1);
                            } else if ((wrapInteger & 2) == 2) {
                                offsetX = contentX +
                                        (contentWidth - anim.width);
                            }
                            if ((wrapInteger & 8) == 8) {
                                xDecimal = anim.stepFrame(xDecimal,
                                        AnimatedSprite.DIRECTION_FORWARD);
                                PngLoader.writeDecimal(text, xDecimal, i + 7,
                                        2);
                            }
                            realWidth += anim.width - spaceWidth;
                            hasImage = true;
                            MenuScreen.slots[length][1] = 0;
                            MenuScreen.slots[length][2] = number;
                            MenuScreen.slots[length][3] = xDecimal;
                            MenuScreen.slots[length][4] = offsetX;
                        }
                    } else if (nextChar == 'A') {
                        newLine = false;
                        firstWidth = realWidth;
                    } else if (nextChar == 'O' || nextChar == 'I') {
                        int wrapInteger = PngLoader.readDecimal(text, i + 2, 3);
                        int next = GameState.optionTable[wrapInteger][0] + 1;
                        if (nextChar == 'O') {
                            StringBuffer label = GameState.labels[GameState.optionTable[wrapInteger][next]];
                            realWidth += PngLoader.measureTextWidth(font, label, 0);
                            MenuScreen.slots[length][1] = 1;
                            MenuScreen.slots[length][2] = GameState.optionTable[wrapInteger][next];
                            MenuScreen.slots[length][3] = 0;
                            hasImage = true;
                        } else {
                            int xDecimal = GameState.optionTable[wrapInteger][next] >> 16 & 0xFFFF;
                            int ch2 = GameState.optionTable[wrapInteger][next] & 0xFFFF;
                            AnimatedSprite anim = GameState.sprites[xDecimal];
                            if (anim != null) {
                                realWidth += anim.width - spaceWidth;
                                MenuScreen.slots[length][1] = 0;
                                MenuScreen.slots[length][2] = xDecimal;
                                MenuScreen.slots[length][3] = ch2;
                                MenuScreen.slots[length][4] = -100;
                                hasImage = true;
                            }
                        }
                    } else if (nextChar == 'R') {
                        int wrapInteger = PngLoader.readDecimal(text, i + 2, 3);
                        StringBuffer string = GameState.labels[wrapInteger];
                        realWidth += PngLoader.measureTextWidth(font, string, 0);
                        hasImage = true;
                        MenuScreen.slots[length][1] = 1;
                        MenuScreen.slots[length][2] = wrapInteger;
                        MenuScreen.slots[length][3] = 0;
                    }
                    if (!hasImage) {
                        i += 11;
                        lineBreak = true;
                        continue;
                    }
                    // A drawable tag is treated as one space; its slot remembers the '#' offset so
                    // the drawing loop can find it and jump over the rest.
                    ch = ' ';
                    wordDone = false;
                    slots[length++][0] = i;
                    charCount += 11;
                    i = i + 11;
                }
                if (!lineBreak && (ch == ' ' || i == textLength - 1)) {
                    if (wordDone && ch == ' ') {
                        ++cur;
                        continue;
                    }
                    // breakPos stores the text offset of the last break, and firstWidth the pixel
                    // width up to it, which is used for alignment.
                    breakPos = i;
                    newLine = false;
                    firstWidth = realWidth;
                    if (hasImage) {
                        ++breakPos;
                    }
                } else {
                    wordDone = false;
                }
                oldWidth = realWidth;
                realWidth += charWidth(ch);
                if (realWidth > contentWidth && !lineBreak) {
                    if (ch != ' ' && !newLine) {
                        charCount = breakPos - cur;
                    }
                    break;
                }
                ++charCount;
            }
            // With no break on the line, the width before the last measured character is used for
            // alignment.
            if (newLine) {
                firstWidth = oldWidth;
            }
            int curX;
            // Alignment 2 aligns right and 4 centres, and anything else aligns left. Example:
            // contentWidth 100, firstWidth 60, centred, gives contentX + 20.
            switch (alignment) {
                case 2:
                    curX = contentX + (contentWidth - firstWidth);
                    break;
                case 4:
                    curX = contentX + (contentWidth - firstWidth >> 1);
                    break;
                default:
                    curX = contentX;
                    break;
            }
            lineX = curX;
            int hidden = 0;
            // Lines above topLimit still advance locY and the offsets but are not drawn.
            if (locY > topLimit) {
                for (int j = cur; j < cur + charCount; ++j) {
                    // Slots are consumed in order, so hidden indexes the next tag on this line.
                    if (length != 0 && j == MenuScreen.slots[hidden][0]) {
                        switch (MenuScreen.slots[hidden][1]) {
                            case 0: {
                                AnimatedSprite sprite = GameState.sprites[MenuScreen.slots[hidden][2]];
                                int spriteX = MenuScreen.slots[hidden][4];
                                // A sprite with a fixed x does not move the pen; an inline one is
                                // centred on the line height and advances the pen by its width.
                                sprite.drawFrameFlipped(graphics, spriteX != -100
                                        ? spriteX : curX, locY -
                                        (sprite.height - lineHeight) / 2,
                                        MenuScreen.slots[hidden][3],
                                        0, 4);
                                if (spriteX == -100) {
                                    curX += sprite.width;
                                }
                                break;
                            }
                            case 1: {
                                StringBuffer label = GameState.labels[MenuScreen.slots[hidden][2]];
                                for (int k = 0; k < label.length(); ++k) {
                                    // Label characters map to font frames by code minus 32,
                                    // shifted by frame data 3 and advanced by frame data 6 minus
                                    // 1.
                                    char ch2 = (char) (label.charAt(k) - 32);
                                    font.drawFrameAt(graphics, curX -
                                            font.getFrameData(3, ch2), locY,
                                            ch2, 4);
                                    curX += font.getFrameData(6, ch2) - 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        ++hidden;
                        j += 11;
                    } else {
                        char ch = text.charAt(j);
                        font.drawFrameAt(graphics, curX - font.getFrameData(3,
                                ch - 32), locY, ch - 32, 4);
                        curX += charWidth(ch);
                    }
                }
            }
            // A line ended by a newline also consumes the newline character.
            if (endedLine) {
                ++charCount;
            }
            if (!lineBreak) {
                cur += charCount - 1;
            } else {
                cur = i;
            }
            locY += lineHeight;
            ++lineOn;
            if (locY > bottomLimit) {
                break;
            }
        }
        // The selector draws frame 1 three times centred across the text area, with the marker and
        // frameIndex frames at the ends, clipped to the area inset by metrics[0].
        if (hasCursor && selectorSprite != null && highlightY != -100) {
            AnimatedSprite.setClipRect(5, contentX + metrics[0], top,
                    contentWidth - metrics[0] * 2, height);
            int curX = contentX + (contentWidth >> 1) - (selectorSprite.width >> 1) - selectorSprite.width;
            for (int j = 0; j < 3; ++j) {
                selectorSprite.drawFrameAt(graphics, curX, highlightY -
                        metrics[1], 1, 5);
                curX += selectorSprite.width;
            }
            selectorSprite.drawFrameAt(graphics, contentX -
                    selectorSprite.width + metrics[0], highlightY -
                    metrics[1], marker, -1);
            selectorSprite.drawFrameAt(graphics, contentX +
                    contentWidth - metrics[0], highlightY - metrics[1],
                    frameIndex, -1);
        }
        return locY;
    }

    /**
     * Draws in a fixed order: backdrop, listener overlay, box fill, icon, edges, corners, scroll
     * bar, text and option icons, and finally the listener's drawUnder call. Clip 4 is reset for
     * each stage.
     */
    public void paint(Graphics graphics) {
        if (!active) {
            return;
        }
        // Mode 2 draws once and becomes mode 10; after that, mode 10 draws only while
        // listener.needsRepaint is set.
        if (mode == 2 || mode == 10) {
            if (!listener.needsRepaint && mode != 2) {
                return;
            }
            mode = 10;
        }
        // Only mode 0 clears the whole screen, with background tiles or a black fill.
        if (mode == 0) {
            if (backgroundTile != null) {
                for (int lineOn = 0; lineOn < tileRows; ++lineOn) {
                    for (int locX = 0; locX < tileCols; ++locX) {
                        backgroundTile.drawFrame(graphics, locX *
                                backgroundTile.width, lineOn *
                                backgroundTile.height, 0);
                    }
                }
            } else {
                AnimatedSprite.applyClip(graphics, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
            }
        }
        listener.drawOverlay(this, graphics);
        AnimatedSprite.setClipRect(4, left, top, width, height);
        if (plainFill) {
            AnimatedSprite.applyClip(graphics, 4);
            graphics.setColor(fillColor);
            graphics.fillRect(left + metrics[3], top + metrics[4],
                    width - metrics[3] * 2, height - metrics[4] * 2);
        } else {
            AnimatedSprite.setClipRect(5, left + metrics[3], top + metrics[4],
                    width - metrics[3] * 2, height - metrics[4] * 2);
            for (int lineOn = 0; lineOn < fillRows; ++lineOn) {
                for (int locX = 0; locX < fillCols; ++locX) {
                    fillTile.drawFrame(graphics, left + metrics[3] +
                            locX * fillTile.width, top + metrics[4] +
                            lineOn * fillTile.height, 5);
                }
            }
        }
        if (iconSprite != null) {
            iconSprite.drawFrame(graphics, iconX, iconY, 4);
            // iconFlag comes from a header frame of 99 and animates the icon one step per paint.
            if (iconFlag) {
                iconSprite.advance(AnimatedSprite.DIRECTION_FORWARD);
            }
        }
        // Three edge frames are centred along each side (0-2 top, 3-5 bottom; then left and
        // right), clipped to the span between the corners.
        AnimatedSprite.setClipRect(4, left + metrics[3], 0, width - metrics[3] * 2,
                GameState.viewHeight);
        int locX = left + (width >> 1) - (topEdge.width >> 1) -
                topEdge.width;
        for (int i = 0; i < 3; ++i) {
            topEdge.drawFrameAt(graphics, locX, top, i, 4);
            topEdge.drawFrameAt(graphics, locX, top + height - metrics[4], i + 3,
                    4);
            locX += topEdge.width;
        }
        AnimatedSprite.setClipRect(4, 0, top + metrics[4], GameState.viewWidth,
                height - metrics[4] * 2);
        int lineOn = top + (height >> 1) - (sideEdge.height >> 1) -
                sideEdge.height;
        for (int i = 0; i < 3; ++i) {
            sideEdge.drawFrameAt(graphics, left, lineOn, i, 4);
            sideEdge.drawFrameAt(graphics, left + width - metrics[3], lineOn,
                    i + 3, 4);
            lineOn += sideEdge.height;
        }
        cornerTile.drawFrameAt(graphics, left, top, 0, 0);
        cornerTile.drawFrameAt(graphics, left + width - metrics[3], top, 1, 0);
        cornerTile.drawFrameAt(graphics, left, top + height - metrics[4], 2, 0);
        cornerTile.drawFrameAt(graphics, left + width - metrics[3], top + height -
                metrics[4], 3, 0);
        if (!noText) {
            // Scroll bar
            int spaceOffset = contentHeight * visibleLines / totalLines;
            int locY = contentHeight * lineIndex / totalLines;
            int locX2 = left + width - metrics[7];
            if (spaceOffset != contentHeight) {
                graphics.setClip(0, 0, GameState.viewWidth,
                        GameState.viewHeight);
                graphics.setColor(scrollBarColor);
                // The bar width is metrics[5] - 2, but any value below 3 becomes 2: metrics[5] 6
                // gives 4, and metrics[5] 4 gives 2.
                int pixelWidth = metrics[5] - 2;
                if (pixelWidth < 3) {
                    pixelWidth = 2;
                }
                graphics.drawRect(locX2, contentY, pixelWidth,
                        contentHeight - 1);
                graphics.fillRect(locX2, contentY + locY, pixelWidth,
                        spaceOffset);
            }
        }
        AnimatedSprite.setClipRect(4, contentX, contentY, contentWidth, contentHeight);
        if (!noText) {
            paintLines(graphics);
            // Option icons use frame softKeyTable[option][0] at the static positions set by the
            // constructor.
            if (leftOption >= 0) {
                optionSprite.drawFrameAt(graphics, leftOptionX, optionY,
                        GameState.softKeyTable[leftOption][0], -1);
            }
            if (rightOption >= 0) {
                optionSprite.drawFrameAt(graphics, rightOptionX, optionY,
                        GameState.softKeyTable[rightOption][0], -1);
            }
        } else {
            AnimatedSprite.applyClip(graphics, 4);
        }
        listener.drawUnder(this, graphics);
    }

    /**
     * Fixed-width fonts (metrics[9] == 1) use width for every character; otherwise the advance
     * from frame data 6 minus 1 is used, the same as in label drawing.
     */
    private int charWidth(char ch) {
        if (metrics[9] == 1) {
            return font.width;
        }
        return font.getFrameData(6, ch - 32) - 1;
    }

    // A tag is shown unless its visibility flag is not 'V' and the referenced counter is 0
    private boolean isEnabled(StringBuffer buffer, int index) {
        // Tag offset 9 is the visibility flag, and offsets 10-11 give a two-digit index into
        // GameState.waveCounts.
        if (buffer.charAt(index + 9) != 'V') {
            int id = PngLoader.readDecimal(buffer, index + 10, 2);
            if (GameState.waveCounts[id] == 0) {
                return false;
            }
        }
        return true;
    }
}
