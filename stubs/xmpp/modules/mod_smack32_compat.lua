-- Part of the stand-in XMPP server (Debian's prosody): makes its error replies readable by Smack 3.2.1.
-- Smack 3.2.1 takes the condition of a <stream:error/> and of a SASL <failure/> from their LAST child,
-- so prosody's trailing <text/> turns "conflict" and "not-authorized" into "text". Send them without it.
local filters = require "util.filters";

module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition and reason.text then
		event.reason = { condition = reason.condition, extra = reason.extra };
	end
end);

local function strip_failure_text(stanza)
	if type(stanza) == "table" and stanza.name == "failure" and stanza.attr.xmlns == "urn:ietf:params:xml:ns:xmpp-sasl" then
		stanza:maptags(function (tag)
			if tag.name == "text" then return nil; end
			return tag;
		end);
	end
	return stanza;
end

local function add_filter(session)
	filters.add_filter(session, "stanzas/out", strip_failure_text);
end

filters.add_filter_hook(add_filter);

function module.unload()
	filters.remove_filter_hook(add_filter);
end
