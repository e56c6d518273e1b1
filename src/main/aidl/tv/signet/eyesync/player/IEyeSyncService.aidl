package tv.signet.eyesync.player;

import tv.signet.eyesync.model.beans.Channel;

interface IEyeSyncService {
	void playServer(in Channel channel);

	void stopServer();

	Channel getCurrentChannel();
}
