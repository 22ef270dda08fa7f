-- Stand-in customer-service agent of the chat server: the account named by the option cs_agent
-- on this host answers each message that has a body with a reply made from it, in the same
-- thread, and asks for a delivery receipt (XEP-0184) as a chat client would; a message that asks
-- for a receipt gets one first, in the same thread, without a body. It is always online:
-- a subscription is granted at once, and a subscription or probe is answered with its presence.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;

local agent = module:get_option_string("cs_agent", "agent");

local function to_agent(stanza)
	return jid_split(stanza.attr.to) == agent;
end

module:hook("message/bare", function(event)
	local stanza = event.stanza;
	if not to_agent(stanza) then
		return;
	end
	local body = stanza:get_child_text("body");
	if stanza.attr.type == "error" or not body then
		return true;
	end
	local thread = stanza:get_child("thread");
	if stanza:get_child("request", "urn:xmpp:receipts") and stanza.attr.id then
		local receipt = st.message({ to = stanza.attr.from, from = stanza.attr.to, type = stanza.attr.type or "chat" });
		receipt:tag("received", { xmlns = "urn:xmpp:receipts", id = stanza.attr.id }):up();
		if thread then
			receipt:add_child(st.clone(thread));
		end
		module:send(receipt);
	end
	local reply = st.message({ to = stanza.attr.from, from = stanza.attr.to, type = stanza.attr.type or "chat",
		id = "agent-" .. (stanza.attr.id or tostring(os.time())) });
	reply:text_tag("body", "客服收到：" .. body);
	if thread then
		reply:add_child(st.clone(thread));
	end
	reply:tag("request", { xmlns = "urn:xmpp:receipts" }):up();
	module:send(reply);
	return true;
end, 10);

module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	if not to_agent(stanza) then
		return;
	end
	local player = jid_bare(stanza.attr.from);
	if stanza.attr.type == "subscribe" then
		module:send(st.presence({ from = stanza.attr.to, to = player, type = "subscribed" }));
	end
	if stanza.attr.type == "subscribe" or stanza.attr.type == "probe" then
		module:send(st.presence({ from = stanza.attr.to .. "/desk", to = player }));
	end
	return true;
end, 10);
