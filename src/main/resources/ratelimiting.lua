-- KEYS[1]: the counter key; ARGV[1]: the limit; ARGV[2]: the expiry in seconds, or -1 for none.
-- Counts the call; answers 1 while the count stays within the limit, else 0.
local count = redis.call('incr', KEYS[1])
if count == 1 and tonumber(ARGV[2]) > 0 then
    redis.call('expire', KEYS[1], ARGV[2])
end
if count > tonumber(ARGV[1]) then
    return 0
end
return 1
