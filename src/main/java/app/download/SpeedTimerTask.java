/*
 * Runs on the manager's Timer and only sets calculateSpeed on every speed entry, so insertThread
 * recomputes the speed on its next call.
 */
package app.download;

import app.download.model.SpeedInfo;

import java.util.TimerTask;

public class SpeedTimerTask extends TimerTask {

    public final DownloadManager manager;

    public SpeedTimerTask(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for(SpeedInfo info : manager.speedInfos.values()){
            info.calculateSpeed = true;
        }
    }
}
