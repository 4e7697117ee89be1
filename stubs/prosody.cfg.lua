-- The chat server the app dials (controllers.ChatController): Debian's Prosody on
-- 127.0.0.1:5222 for the domain ghostmail.com, with in-band registration, carbons and the
-- message archive, and no TLS offered. stubs/chat-server.sh starts it with a new data folder
-- in place of @DATA@.
run_as_root = true
daemonize = false
data_path = "@DATA@"
pidfile = "@DATA@/prosody.pid"
log = { info = "@DATA@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "carbons", "mam", "register", "ping", "posix" }
modules_disabled = { "tls", "s2s", "c2s_csi", "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
allow_registration = true
default_archive_policy = true
archive_expires_after = "never"
VirtualHost "ghostmail.com"
