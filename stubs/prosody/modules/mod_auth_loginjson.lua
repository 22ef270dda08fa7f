-- Stand-in auth provider of the customer-service chat server: any user may log in, and the
-- password is the chat client's LoginInfo as JSON, whose userName must be the login's user.
local json = require "util.json";

local provider = {};

function provider.test_password(username, password)
	local info = json.decode(password or "");
	return type(info) == "table" and info.userName == username;
end

function provider.user_exists(username)
	return true;
end

function provider.get_password(username)
	return nil, "passwords are not stored";
end

function provider.set_password(username, password)
	return nil, "passwords are not stored";
end

function provider.create_user(username, password)
	return nil, "accounts are not stored";
end

function provider.users()
	return function() return nil; end;
end

module:provides("auth", provider);
