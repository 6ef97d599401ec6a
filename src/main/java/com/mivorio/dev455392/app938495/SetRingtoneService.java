package com.mivorio.dev455392.app938495;
public class SetRingtoneService extends android.app.IntentService {
    public SetRingtoneService() { super("x"); }
    @Override protected void onHandleIntent(android.content.Intent i) { }
}
