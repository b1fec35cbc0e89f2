import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Selects all of the title field's text on mouse release so typing replaces it; other events are
 * ignored.
 */
final class FirstFieldSelectListener implements MouseListener {
    private PS2 owner;

    FirstFieldSelectListener(PS2 ps) {
        owner = ps;
    }

    @Override
    public final void mouseReleased(MouseEvent me) {
        owner.titleField.selectAll();
    }

    @Override
    public final void mousePressed(MouseEvent me) {}
    @Override
    public final void mouseExited(MouseEvent me) {}
    @Override
    public final void mouseEntered(MouseEvent me) {}
    @Override
    public final void mouseClicked(MouseEvent me) {}
}
