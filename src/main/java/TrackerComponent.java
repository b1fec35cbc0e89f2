import java.awt.Component;

// Placeholder component that only serves as the MediaTracker's target.
final class TrackerComponent
extends Component {
    /**
     * Only needed so MediaTracker has a component to wait on.
     */
    TrackerComponent() {
    }
}
