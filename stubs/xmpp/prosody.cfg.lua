-- Stand-in for the maker's XMPP chat server: the configuration of Debian's prosody for the
-- stand-in setup (127.0.0.1:5222, domain "localhost", MUC "conference.localhost").
-- start.sh runs: prosody -F --config stubs/xmpp/prosody.cfg.lua
-- Accounts are created by the HTTP stand-in through in-band registration (XEP-0077).

run_as_root = true
pidfile = "/tmp/norleto-prosody/prosody.pid"
data_path = "/tmp/norleto-prosody/data"
certificates = "/tmp/norleto-prosody"
log = {
	debug = "/tmp/norleto-prosody/prosody.log";
}

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }
http_ports = { }
https_ports = { }

plugin_paths = { os.getenv("PROSODY_PLUGINS") }

modules_enabled = {
	"smack32_compat";
	"roster";
	"saslauth";
	"disco";
	"private";
	"offline";
	"ping";
	"register";
	"vcard";
	"version";
	"time";
	"posix";
}
modules_disabled = { "s2s"; "tls" }

-- The app logs in with PLAIN on a plain loopback socket.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- In-band registration, open and unthrottled (min_seconds_between_registrations stays unset:
-- any value turns the per-address throttle on).
allow_registration = true

-- The old session is closed with <conflict/> when the same resource logs in again.
conflict_resolve = "kick_old"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = false
	muc_room_default_persistent = true

-- The Facebook gateway stand-in (stubs/server/.../gateway/FacebookGateway) connects here.
Component "facebook.localhost"
	component_secret = "facebook-gateway-secret"
