package com.valtevo.trax.shared.content.personal;

/** One subscription of the user with its transaction counter, as the tracking server sends it. */
public class PersonalService {

    private final long subscriptionId;
    private final int transactionId;

    public PersonalService(long subscriptionId, int transactionId) {
        this.subscriptionId = subscriptionId;
        this.transactionId = transactionId;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public int getTransactionId() {
        return transactionId;
    }
}
