package au.com.bravitro.trademax.client.widget.dde;

import java.util.logging.Logger;

/**
 * A fake DDE server that only logs when it is started and stopped
 */
public class ExcelServerSimple implements ExcelServer {

    /**
     * Used where no real DDE server runs. start and stop are idempotent, and volatile makes the
     * flag visible across threads.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());
    private volatile boolean running = false;

    @Override
    public void start() throws Exception {
        if (!running) {
            logger.info("Fake DDE Server started");
            running = true;
        }
    }

    @Override
    public void stop() throws Exception {
        if (running) {
            logger.info("Fake DDE Server stopped");
            running = false;
        }
    }
}
