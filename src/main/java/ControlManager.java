/**
 * Keeps up to 1024 widgets in insertion order, updates their hover and click state from the mouse
 * values GameApplet copies at the start of each frame, and paints them onto the game's canvas with
 * one shared font. updateControls turns the sampled buttons into a state code per widget and
 * applies behaviour by type. drawControls paints by type code, and the remaining methods find
 * widgets by id with a linear scan. Type codes come from the add methods: 257 box, 258 label, 259
 * button, 260 checkbox, 261 radio button; 262 is a horizontal track with a draggable thumb.
 */
final class ControlManager {

    /**
     * Fixed capacity; addControl drops widgets once 1024 are held, and only the first controlCount
     * slots are read.
     */
    private Widget[] controls;
    private int controlCount;
    BitmapFont font;
    int backgroundColor;
    private Bitmap canvas;
    private GameApplet game;

    ControlManager(GameApplet game) {
        this.game = game;
        canvas = game.canvas;
        controls = new Widget[1024];
        // Copied into each widget's base colour when the widget is built, so changing it later
        // leaves existing widgets as they are.
        backgroundColor = -12562336;
    }

    /**
     * States: 514 on the first frame the left button is seen down while hovered, 515 while it
     * stays down, 516 on the frame it is seen released, and 513 otherwise. Each frame compares
     * prevLeftDown with olderLeftDown, so a press lasting one loop gives 514 and then 516.
     */
    final void updateControls() {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            boolean wasHovered = (control = controls[i]).hovered;
            // Hover is re-tested only while both buttons are up. A widget that was pressed stays
            // hovered while the mouse is dragged off it, and one entered with a button down is not
            // hovered until release. Bounds are half-open: x through x+width-1.
            if (!control.manager.game.prevLeftDown && !control.manager.game.prevRightDown)
                control.hovered = control.manager.game.prevMouseX >= control.x &&
                        control.manager.game.prevMouseX < (control.x + control.width) &&
                        control.manager.game.prevMouseY >= control.y &&
                        control.manager.game.prevMouseY < (control.y + control.height);
            if (control.hovered) {
                if (control.manager.game.prevLeftDown) {
                    if (control.manager.game.olderLeftDown)
                        control.state = 515;
                    else control.state = 514;
                } else {
                    if (control.manager.game.olderLeftDown) control.state = 516;
                    else control.state = 513;
                }
            } else if (wasHovered) {
                if (!control.manager.game.prevLeftDown && control.manager.game.olderLeftDown)
                    control.state = 516;
                else control.state = 513;
            } else control.state = 513;
            switch (control.type) {
                case 262:
                    if (control.state != 514 && control.state != 515) break;
                    // The thumb offset follows the mouse minus 8, clamped to 0..width-17. Width
                    // 117 with the mouse at x+58 gives offset 50 and value 50/100 = 0.5.
                    control.scrollOffset = control.manager.game.prevMouseX - control.x - 8;
                    if (control.scrollOffset < 0) control.scrollOffset = 0;
                    else if (control.scrollOffset > (control.width - 17))
                        control.scrollOffset = control.width - 17;
                    control.sliderValue = control.scrollOffset / (control.width - 17F);
                    break;
                case 260:
                    // Flips once per press, on the 514 frame only, not while held.
                    if (control.state == 514) control.toggled = !control.toggled;
                    break;
                case 261:
                    // Selecting clears every other radio button in the same group, leaving this
                    // one the only toggled member.
                    if (control.state == 514) {
                        control.toggled = true;
                        int j = 0;
                        while (j < control.manager.controlCount) {
                            Widget other;
                            if ((other = control.manager.controls[j]).type == 261 &&
                                    other.group == control.group &&
                                    other != control) other.toggled = false;
                            ++j;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Clears hover only; state codes keep their last value until the next updateControls.
     */
    final void resetControlStates() {
        for (int i = 0; i < controlCount; ++i)
            controls[i].hovered = false;
    }

    /**
     * The font's color is shared, so it is set per widget before drawing, and afterwards it keeps
     * the last widget's text colour.
     */
    final void drawControls() {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            (control = controls[i]).manager.font.color = control.textColor;
            switch (control.type) {
                // Box: a plain fill with no hover colour, with the text centred on both axes.
                case 257:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.baseColor);
                    control.manager.font.drawText(
                            control.text,
                            control.x + (control.width >> 1),
                            control.y + (control.height >> 1),
                            true, true,
                            control.manager.canvas);
                    break;
                // Text starts 12 pixels in and is centred vertically.
                case 258:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.hovered ? control.hoverColor : control.baseColor);
                    control.manager.font.drawText(
                            control.text,
                            control.x + 12,
                            control.y + (control.height >> 1),
                            false, true,
                            control.manager.canvas);
                    break;
                case 262:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.hovered ? control.hoverColor : control.baseColor);
                    // The track sits at mid-height and moves down a quarter of the height when
                    // there is text. The text is then drawn a quarter of the height from the top.
                    int lineY = control.y + (control.height >> 1) +
                            (control.text.isEmpty() ? 0 : control.height >> 2);
                    control.manager.font.drawText(
                            control.text,
                            control.x + 12,
                            control.y + (control.height >> 2),
                            false, true,
                            control.manager.canvas);
                    control.manager.canvas.fillRect(
                            control.x + 5, lineY - 4,
                            control.width - 10, 8,
                            control.markColor);
                    // The thumb's left edge is at x+6+offset. The largest offset, width-17, makes
                    // it end at x+width-6, one pixel before the track's end at x+width-5.
                    control.manager.canvas.fillRect(
                            control.x + 6 + control.scrollOffset, lineY - 3,
                            5, 6,
                            control.hoverColor);
                    break;
                case 261:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.hovered ? control.hoverColor : control.baseColor);
                    int cx = control.x + 1;
                    // Subtraction binds before the shift: height 16 gives cy = y+3.
                    int cy = control.y + (control.height - 12 >> 1) + 1;
                    // These five fills build a filled, rounded 8 by 8 mark from cx+1 to cx+8; the
                    // three below add a smaller dot when toggled.
                    control.manager.canvas.fillRect(cx + 2, cy + 2, 6, 6, control.markColor);
                    control.manager.canvas.fillRect(cx + 3, cy + 1, 4, 1, control.markColor);
                    control.manager.canvas.fillRect(cx + 3, cy + 8, 4, 1, control.markColor);
                    control.manager.canvas.fillRect(cx + 1, cy + 3, 1, 4, control.markColor);
                    control.manager.canvas.fillRect(cx + 8, cy + 3, 1, 4, control.markColor);
                    if (control.toggled) {
                        control.manager.canvas.fillRect(cx + 4, cy + 3, 2, 4, control.hoverColor);
                        control.manager.canvas.fillRect(cx + 3, cy + 4, 1, 2, control.hoverColor);
                        control.manager.canvas.fillRect(cx + 6, cy + 4, 1, 2, control.hoverColor);
                    }
                    control.manager.font.drawText(
                            control.text,
                            control.x + 12,
                            control.y + (control.height >> 1),
                            false, true,
                            control.manager.canvas);
                    break;
                // Button: drawn like the box, but switches to the hover colour.
                case 259:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.hovered ? control.hoverColor : control.baseColor);
                    control.manager.font.drawText(
                            control.text,
                            control.x + (control.width >> 1),
                            control.y + (control.height >> 1),
                            true, true,
                            control.manager.canvas);
                    break;
                case 260:
                    control.manager.canvas.fillRect(
                            control.x, control.y,
                            control.width, control.height,
                            control.hovered ? control.hoverColor : control.baseColor);
                    int bx = control.x + 1;
                    int by = control.y + (control.height - 12 >> 1) + 1;
                    // An 8 by 8 square, with a 4 by 4 inner square when toggled.
                    control.manager.canvas.fillRect(bx + 1, by + 1, 8, 8, control.markColor);
                    if (control.toggled)
                        control.manager.canvas.fillRect(
                                bx + 3, by + 3,
                                4, 4, control.hoverColor);
                    control.manager.font.drawText(
                            control.text,
                            control.x + 12,
                            control.y + (control.height >> 1),
                            false, true,
                            control.manager.canvas);
                    break;
            }
        }
    }

    /**
     * Returns the id of the first toggled radio button in the group, or -1 when none is toggled.
     */
    final int findSelectedId(int group) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).type == 261 && control.group == group && control.toggled)
                return control.id;
        }
        return -1;
    }

    /**
     * The first matching id wins; for an unknown id it returns 512, the state a widget is built
     * with.
     */
    final int getControlState(int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id)
                return control.state;
        }
        return 512;
    }

    /**
     * Unlike the setters, this touches every widget with the id, clearing hover so
     * isControlPressed reports false until the mouse is re-tested.
     */
    final void releaseControl(int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                control.hovered = false;
            }
        }
    }

    /**
     * Widgets of other types with this id are skipped and the search goes on.
     */
    final boolean isControlToggled(int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id && (control.type == 260 || control.type == 261))
                return control.toggled;
        }
        return false;
    }

    /**
     * Stops at the first widget with this id, whatever its type. Turning a radio button off leaves
     * its group with none toggled.
     */
    final void setToggled(boolean state, int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                if (control.type == 260) {
                    control.toggled = state;
                    return;
                }
                if (control.type == 261) {
                    if (state) {
                        control.toggled = true;
                        for (int j = 0; j < controlCount; ++j) {
                            Widget other;
                            if ((other = controls[j]).type == 261)
                                if (other.group == control.group)
                                    if (other != control)
                                        other.toggled = false;
                        }
                    } else control.toggled = false;
                }
                return;
            }
        }
    }

    /**
     * Reports the hovered flag, which stays true while a press that began inside is dragged out.
     */
    final boolean isControlPressed(int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id)
                return control.hovered;
        }
        return false;
    }

    /**
     * Looks only for id 518 of type 262; -1 means no such widget.
     */
    final float getSliderValue() {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == 518)
                if (control.type == 262)
                    return control.sliderValue;
        }
        return -1F;
    }

    final void setControlText(String text, int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                control.text = text;
                return;
            }
        }
    }

    final void setControlTextColor(int color, int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                control.textColor = color;
                return;
            }
        }
    }

    final void setControlPosition(int x, int y, int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                control.x = x;
                control.y = y;
                return;
            }
        }
    }

    /**
     * Goes through setBaseColor so the mark and hover colours are recomputed too.
     */
    final void setControlBaseColor(int color, int id) {
        for (int i = 0; i < controlCount; ++i) {
            Widget control;
            if ((control = controls[i]).id == id) {
                control.setBaseColor(color);
                return;
            }
        }
    }

    /**
     * True when any widget is hovered.
     */
    final boolean isAnyControlHeld() {
        for (int i = 0; i < controlCount; ++i)
            if (controls[i].hovered) return true;
        return false;
    }

    final void addButton(int x, int y, int width, int height, String text, int id) {
        addControl(new Widget(this, x, y, width, height, text, 259, id));
    }

    final void addLabel(int x, int y, int width, int height, String text, int id) {
        addControl(new Widget(
                this, x, y,
                width, height,
                text, 258, id));
    }

    final void addBox(int x, int y, int width, int height, String text, int id) {
        addControl(new Widget(
                this, x, y,
                width, height,
                text, 257, id));
    }

    /**
     * Checkboxes always get height 16.
     */
    final void addCheckbox(int x, int y, int width, String text, boolean toggled, int id) {
        Widget control = new Widget(
                this, x, y, width,
                16, text, 260, id);
        control.toggled = toggled;
        addControl(control);
    }

    final void addRadioButton(int x, int y, int width, int height, String text, boolean toggled, int group, int id) {
        Widget control = new Widget(
                this, x, y,
                width, height, text,
                261, id);
        control.toggled = toggled;
        control.group = group;
        addControl(control);
    }

    /**
     * Widgets past the 1024th are ignored without notice.
     */
    final void addControl(Widget control) {
        if (controlCount == 1024) return;
        controls[controlCount++] = control;
    }
}
