package ee.brivono.framework.mobile;

/**
 * Marker interface for live tasks that are closed by ConnectionManager.closeLiveTasks()
 */
public interface ClosableTask extends Task {
}
