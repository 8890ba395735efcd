/*
 * Stands in for the gateway vendor's closed native library "srp", loaded by CLibrary through JNA.
 * Each proxy listens on 127.0.0.1 and relays every client over TLS to the gateway. Both accepted
 * protocol flags (2 and 4) use the standard TLS of OpenSSL: the gateway's national-cipher TLS is
 * not in Debian's OpenSSL. Of SrpCertOptions only caFile, caPath, signCertFile, signKeyFile and
 * signKeyPassword are used; the other fields are left alone.
 */
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <openssl/err.h>
#include <openssl/ssl.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* CLibrary.SrpCertOptions, packed with no padding (ALIGN_NONE) */
#pragma pack(push, 1)
typedef struct {
	char *crlFile; int crlFormat; char *caFile; char *caPath; int caFormat; char *caCertData; int caCertDataLen;
	char *signCertFile; char *signKeyFile; char *signKeyPassword; char *signCertData; int signCertDataLen;
	char *signKeyData; int signKeyDataLen; char *encCertFile; char *encKeyFile; char *encKeyPassword;
	char *encCertData; int encCertDataLen; char *encKeyData; int encKeyDataLen; char *skfDriverPath; char *skfPin;
} SrpCertOptions;
#pragma pack(pop)

/* one relayed connection: the gateway's address, the accepted client and its TLS session */
typedef struct {
	char host[256];
	int port, client;
	SSL *ssl;
} Relay;

typedef struct Proxy {
	Relay gateway;
	int fd, localPort;
	SSL_CTX *ctx;
	pthread_t acceptor;
	struct Proxy *next;
} Proxy;

static Proxy *proxies;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int logLevel, logFlags;

/* level 1: errors, level 2: also each connection; flag 1 puts a time stamp first */
static void srp_log(int level, const char *format, ...) {
	char stamp[32] = "";
	time_t now = time(NULL);
	va_list args;
	if (logLevel < level) {
		return;
	}
	if (logFlags & 1) {
		strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S ", localtime(&now));
	}
	va_start(args, format);
	fprintf(stderr, "%ssrp: ", stamp);
	vfprintf(stderr, format, args);
	fputc('\n', stderr);
	va_end(args);
}

static int write_all(int fd, const char *buf, int len) {
	int n;
	for (; len > 0; buf += n, len -= n) {
		if ((n = write(fd, buf, len)) <= 0) {
			return -1;
		}
	}
	return 0;
}

/* relays both ways until either side closes */
static void pump(int client, SSL *ssl) {
	char buf[16384];
	struct pollfd fds[2] = { { client, POLLIN }, { SSL_get_fd(ssl), POLLIN } };
	int n;
	for (;;) {
		fds[0].revents = fds[1].revents = 0;
		if (!SSL_pending(ssl) && poll(fds, 2, -1) < 0) {
			return;
		}
		if (SSL_pending(ssl) || fds[1].revents) {
			n = SSL_read(ssl, buf, sizeof buf);
			if (n > 0 ? write_all(client, buf, n) : SSL_get_error(ssl, n) != SSL_ERROR_WANT_READ) {
				return;
			}
		}
		if (fds[0].revents) {
			n = read(client, buf, sizeof buf);
			if (n <= 0 || SSL_write(ssl, buf, n) <= 0) {
				return;
			}
		}
	}
}

static void *relay_client(void *arg) {
	Relay *relay = arg;
	char service[16];
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *address;
	int server = -1;
	snprintf(service, sizeof service, "%d", relay->port);
	if (getaddrinfo(relay->host, service, &hints, &address) == 0) {
		server = socket(address->ai_family, SOCK_STREAM, 0);
		if (connect(server, address->ai_addr, address->ai_addrlen) != 0) {
			close(server);
			server = -1;
		}
		freeaddrinfo(address);
	}
	if (server < 0) {
		srp_log(1, "connect to %s:%d failed", relay->host, relay->port);
	} else {
		SSL_set_fd(relay->ssl, server);
		SSL_set_tlsext_host_name(relay->ssl, relay->host);
		if (SSL_connect(relay->ssl) != 1) {
			srp_log(1, "TLS handshake with %s:%d failed: %s", relay->host, relay->port,
					ERR_reason_error_string(ERR_get_error()));
		} else {
			srp_log(2, "connection to %s:%d opened", relay->host, relay->port);
			pump(relay->client, relay->ssl);
			SSL_shutdown(relay->ssl);
			srp_log(2, "connection to %s:%d closed", relay->host, relay->port);
		}
		close(server);
	}
	SSL_free(relay->ssl);
	close(relay->client);
	free(relay);
	return NULL;
}

static void *accept_clients(void *arg) {
	Proxy *proxy = arg;
	Relay *relay;
	pthread_t thread;
	int client;
	while ((client = accept(proxy->fd, NULL, NULL)) >= 0) {
		relay = malloc(sizeof *relay);
		*relay = proxy->gateway;
		relay->client = client;
		relay->ssl = SSL_new(proxy->ctx);
		pthread_create(&thread, NULL, relay_client, relay);
		pthread_detach(thread);
	}
	return NULL;
}

int srp_proxy_init(void) {
	OPENSSL_init_ssl(0, NULL);
	return 0;
}

int srp_tcp_proxy_create(const char *host, int port, int *localIp, int *localPort, int protocolFlag,
		SrpCertOptions *options) {
	struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons(*localPort),
			.sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
	socklen_t length = sizeof address;
	SSL_CTX *ctx = SSL_CTX_new(TLS_client_method());
	Proxy *proxy;
	int ok = 1, one = 1, fd;
	SSL_CTX_clear_mode(ctx, SSL_MODE_AUTO_RETRY);
	if (options && (options->caFile || options->caPath)) {
		ok = SSL_CTX_load_verify_locations(ctx, options->caFile, options->caPath);
		SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
	}
	if (ok && options && options->signCertFile) {
		SSL_CTX_set_default_passwd_cb_userdata(ctx, options->signKeyPassword);
		ok = SSL_CTX_use_certificate_chain_file(ctx, options->signCertFile) == 1
				&& SSL_CTX_use_PrivateKey_file(ctx, options->signKeyFile, SSL_FILETYPE_PEM) == 1;
	}
	if (!ok) {
		srp_log(1, "loading the certificate files failed: %s", ERR_reason_error_string(ERR_get_error()));
		SSL_CTX_free(ctx);
		return 1;
	}
	fd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(fd, (struct sockaddr *) &address, length) != 0 || listen(fd, SOMAXCONN) != 0
			|| getsockname(fd, (struct sockaddr *) &address, &length) != 0) {
		srp_log(1, "listening on 127.0.0.1:%d failed: %s", *localPort, strerror(errno));
		close(fd);
		SSL_CTX_free(ctx);
		return 2;
	}
	proxy = calloc(1, sizeof *proxy);
	snprintf(proxy->gateway.host, sizeof proxy->gateway.host, "%s", host);
	proxy->gateway.port = port;
	proxy->fd = fd;
	proxy->ctx = ctx;
	*localIp = INADDR_LOOPBACK;
	*localPort = proxy->localPort = ntohs(address.sin_port);
	pthread_mutex_lock(&lock);
	proxy->next = proxies;
	proxies = proxy;
	pthread_mutex_unlock(&lock);
	pthread_create(&proxy->acceptor, NULL, accept_clients, proxy);
	return 0;
}

int srp_tcp_proxy_close(int localIp, int localPort) {
	Proxy **link = &proxies, *proxy;
	pthread_mutex_lock(&lock);
	while (*link && (*link)->localPort != localPort) {
		link = &(*link)->next;
	}
	if ((proxy = *link)) {
		*link = proxy->next;
	}
	pthread_mutex_unlock(&lock);
	if (!proxy) {
		return 1;
	}
	/* wakes the blocked accept, so the port is free again once this returns */
	shutdown(proxy->fd, SHUT_RDWR);
	pthread_join(proxy->acceptor, NULL);
	close(proxy->fd);
	SSL_CTX_free(proxy->ctx);
	free(proxy);
	return 0;
}

void srp_set_log_level(int val) {
	logLevel = val;
}

void srp_set_log_flags(int val) {
	logFlags = val;
}
