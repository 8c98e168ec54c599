package com.obdara.android.cm.wispr;

parcelable WisprStatus;
