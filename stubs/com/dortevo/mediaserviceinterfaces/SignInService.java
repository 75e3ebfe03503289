// Stand-in for the YouTube service library: YouTube's sign-in can't be had here, so this only
// holds the accounts signed in on this device. None at first.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignInService {
    private final List<Account> mAccounts = new CopyOnWriteArrayList<>();

    public void addAccount(Account account) {
        mAccounts.add(account);
    }

    public void removeAccount(Account account) {
        mAccounts.remove(account);
    }

    public List<Account> getAccounts() {
        return mAccounts;
    }

    public boolean isSigned() {
        return !mAccounts.isEmpty();
    }
}
