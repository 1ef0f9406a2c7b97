package com.veltazo.secure.net.response;

/**
 * The invite answer: the id the API gave the recorded invite.
 */
public class InviteResponse {
    private long invite_id;
}
