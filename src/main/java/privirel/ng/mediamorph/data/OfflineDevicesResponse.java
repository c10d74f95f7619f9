/*
 * Mutable response holding a list of offline devices together with a locked flag and an unlocking
 * date, each readable and settable without validation.
 */
package privirel.ng.mediamorph.data;

import java.util.Date;
import java.util.List;

public class OfflineDevicesResponse {
    private List<OfflineDevice> devices;
    private boolean locked;
    /**
     * Null when unset; this class does not keep the date consistent with the locked flag.
     */
    private Date unlockingDate;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Date getUnlockingDate() {
        return unlockingDate;
    }

    public void setUnlockingDate(Date unlockingDate) {
        this.unlockingDate = unlockingDate;
    }

    public List<OfflineDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<OfflineDevice> devices) {
        this.devices = devices;
    }
}
