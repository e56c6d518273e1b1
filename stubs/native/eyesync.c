/*
 * Stand-in for the EyeSync audio engine (libeyesync.so), the native half of
 * tv.signet.eyesync.player.EyeSyncEngine. It stands for the real engine and the phone's audio
 * output: initStream joins the channel's multicast group and receives its audio datagrams until
 * stopStream, then prints one line of what it received and returns 0. It plays nothing.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static volatile int stop_requested = 0;

JNIEXPORT jint JNICALL Java_tv_signet_eyesync_player_EyeSyncEngine_initStream(JNIEnv *env, jobject self,
		jstring unicast_ip, jint unicast_port, jstring multicast_ip, jint multicast_port, jint sample_rate,
		jint samples_per_buffer)
{
	const char *group = (*env)->GetStringUTFChars(env, multicast_ip, NULL);
	const char *unicast = (*env)->GetStringUTFChars(env, unicast_ip, NULL);
	long datagrams = 0, bytes = 0;
	char buffer[65536];
	int one = 1;
	struct sockaddr_in address;
	struct ip_mreq membership;
	struct timeval timeout = { 0, 100000 };
	int sock = socket(AF_INET, SOCK_DGRAM, 0);

	stop_requested = 0;
	memset(&address, 0, sizeof(address));
	address.sin_family = AF_INET;
	address.sin_port = htons((unsigned short) multicast_port);
	address.sin_addr.s_addr = htonl(INADDR_ANY);
	membership.imr_multiaddr.s_addr = inet_addr(group);
	membership.imr_interface.s_addr = htonl(INADDR_ANY);
	if (sock < 0
			|| setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) < 0
			|| bind(sock, (struct sockaddr *) &address, sizeof(address)) < 0
			|| setsockopt(sock, IPPROTO_IP, IP_ADD_MEMBERSHIP, &membership, sizeof(membership)) < 0
			|| setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout)) < 0) {
		perror("eyesync engine");
	} else {
		while (!stop_requested) {
			ssize_t received = recv(sock, buffer, sizeof(buffer), 0);
			if (received > 0) {
				datagrams++;
				bytes += received;
			}
		}
	}
	if (sock >= 0) {
		close(sock);
	}
	printf("eyesync engine: group %s:%d unicast %s:%d rate %d frames %d received %ld datagrams %ld bytes\n",
			group, multicast_port, unicast, unicast_port, sample_rate, samples_per_buffer, datagrams, bytes);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, multicast_ip, group);
	(*env)->ReleaseStringUTFChars(env, unicast_ip, unicast);
	return 0;
}

JNIEXPORT void JNICALL Java_tv_signet_eyesync_player_EyeSyncEngine_stopStream(JNIEnv *env, jobject self)
{
	stop_requested = 1;
}
