/*
 * TimerTask that passes each timer run to its IBAssessManager; setIbam must be called before the
 * task first fires.
 */
package com.ralsarex.toptea.swp.iba;

import java.util.TimerTask;

public class IBAssessTask extends TimerTask {
    private IBAssessManager ibam;

    public void run() {
        ibam.run();
    }

    public void setIbam(IBAssessManager ibam) {
        this.ibam = ibam;
    }

}
