-- Stand-in customer-service chat server: Debian's prosody, run by .ci/run (see README.md) as
--   prosody -F --config stubs/prosody/prosody.cfg.lua
-- from the project's root, with CS_PROSODY_RUN naming a writable folder for its pid file and data.
-- Legacy auth (XEP-0078) in plain text, as the chat client logs in with SASL off and no TLS;
-- mod_auth_loginjson checks the login, mod_cs_agent answers as the customer-service agent.
local run = ENV_CS_PROSODY_RUN or "/tmp/cs-prosody"
local home = ENV_CS_PROSODY_HOME or "stubs/prosody"

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run
plugin_paths = { home .. "/modules" }
certificates = run

modules_enabled = { "roster"; "legacyauth"; "disco"; "ping"; "presence"; "message"; "iq"; "cs_agent" }
modules_disabled = { "s2s"; "tls"; "offline"; "saslauth" }

c2s_ports = { 15222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "loginjson"
storage = "memory"
log = { warn = "*console" }

cs_agent = "agent"

VirtualHost "localhost"
