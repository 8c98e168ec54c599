package com.obdara.android.cm;

/** EULA answered (accepted or denied) */ 
public interface EulaObserver {
    public void EulaAnswered();
}
