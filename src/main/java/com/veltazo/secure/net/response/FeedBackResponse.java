package com.veltazo.secure.net.response;

/**
 * The feedback answer: the id the API gave the feedback.
 */
public class FeedBackResponse {
    private long feedback_id;
}
