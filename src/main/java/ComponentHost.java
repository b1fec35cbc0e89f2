/*
 * An empty AWT Component subclass; GameApplet gives one to its MediaTracker.
 */
import java.awt.Component;

final class ComponentHost extends Component { }
