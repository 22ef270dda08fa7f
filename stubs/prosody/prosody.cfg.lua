-- Stand-in customer-service chat server: Debian's prosody, run by .ci/run (see README.md) as
--   prosody -F --config stubs/prosody/prosody.cfg.lua
-- from the project's root, with CS_PROSODY_RUN naming a writable folder for its pid file and data,
-- and CS_PROSODY_TLS the folder made by stubs/tls/make-localhost-tls (localhost.crt and .key).
-- Legacy auth (XEP-0078) with SASL off, as the chat client logs in, and only after STARTTLS;
-- mod_auth_loginjson checks the login, mod_cs_agent answers as the customer-service agent.
local run = ENV_CS_PROSODY_RUN or "/tmp/cs-prosody"
local home = ENV_CS_PROSODY_HOME or "stubs/prosody"
local tls = ENV_CS_PROSODY_TLS or "target/tls"

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run
plugin_paths = { home .. "/modules" }
certificates = run
ssl = { certificate = tls .. "/localhost.crt"; key = tls .. "/localhost.key" }

modules_enabled = { "roster"; "tls"; "legacyauth"; "disco"; "ping"; "presence"; "message"; "iq"; "cs_agent" }
modules_disabled = { "s2s"; "offline"; "saslauth" }

c2s_ports = { 15222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
c2s_require_encryption = true
authentication = "loginjson"
storage = "memory"
log = { warn = "*console" }

cs_agent = "agent"

VirtualHost "localhost"
