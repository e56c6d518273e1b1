package tv.signet.eyesync.model.beans;

parcelable Channel;
