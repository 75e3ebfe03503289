// Stand-in for the YouTube service library, which can't be had here: a signed-in account.
package com.dortevo.mediaserviceinterfaces.oauth;

public class Account {
    public final String name;

    public Account(String name) {
        this.name = name;
    }
}
