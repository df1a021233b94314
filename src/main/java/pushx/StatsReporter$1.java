package pushx;

/**
 * Sends a StatsReporter's report on the thread that runs it.
 */
final class StatsReporter$1 implements Runnable {
    private final StatsReporter reporter;

    StatsReporter$1(StatsReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        reporter.send();
    }
}
