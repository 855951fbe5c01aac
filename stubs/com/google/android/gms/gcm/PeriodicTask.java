// Stand-in for Google Play services' task scheduler (not served here): a task run every period.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class PeriodicTask extends Task {

    // seconds
    final long period;

    private PeriodicTask(Builder builder) {
        super(builder.mService, builder.mTag, builder.mExtras);
        period = builder.mPeriod;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private long mPeriod;
        private Bundle mExtras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            mPeriod = seconds;
            return this;
        }

        /**
         * Flex, persistence and the network requirement are dropped here, while Play services
         * honours them.
         */
        public Builder setFlex(long seconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int networkState) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * Unlike Play services, this builds without a tag or a service.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
