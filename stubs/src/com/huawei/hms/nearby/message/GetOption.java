/*
 * Holds a beacon registration's policy (Policy.DEFAULT unless set) and picker (null unless set).
 */
package com.huawei.hms.nearby.message;

/**
 * Stand-in for HMS Nearby's {@code GetOption}: the policy and picker of a beacon registration.
 */
public class GetOption {
    final Policy policy;
    final MessagePicker picker;

    private GetOption(Policy policy, MessagePicker picker) {
        this.policy = policy;
        this.picker = picker;
    }

    public static final class Builder {
        private Policy policy = Policy.DEFAULT;
        private MessagePicker picker;

        public Builder setPolicy(Policy policy) {
            this.policy = policy;
            return this;
        }

        public Builder setPicker(MessagePicker picker) {
            this.picker = picker;
            return this;
        }

        public GetOption build() {
            return new GetOption(policy, picker);
        }
    }
}
