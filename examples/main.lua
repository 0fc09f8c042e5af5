-- Game code for the example host: loads the plug-in and uses it as a game does, printing what
-- comes back. Each coroutine.yield() ends a frame.
local lib = require "plugin.library"

-- Polls the online service frame by frame until the last request is no longer in progress (2).
local function waitForResult()
	local result
	repeat
		coroutine.yield()
		result = lib.eggverseGetLastResultData()
	until result.resultcode ~= 2
	return result
end

lib.init(function(event) print("pluginlibraryevent", event.name) end)
print("free bytes for the app: " .. lib.checkRemainingDiskSpace())

-- The online service: register a player with shared data, then visit the player.
print("eggverseSetClientVersion: " .. lib.eggverseSetClientVersion{CV = 15})

local function house(id, houseType, egg)
	local row = {}
	for slot = 1, 6 do row[slot] = {type = 0, perst = 0} end
	return {_id = id, housetype = houseType, backyard = {row}, goldenBaskets = {0, 1},
		eggs = {egg or {}, {}, {}, {}, {}, {}}}
end
local egg = {_id = "egg01", eggtype = 2, typeicon = 2, name = "Speckles", slot = 1,
	clean1 = 10, clean2 = 20, clean3 = 30, clean4 = 40, energy = 50, food = 60, mood = 70, hp = 80,
	visuals = {{1, 2, 3, 4, 0.5, 6}}}
local sharedData = {_id = "user1", houses = {house("home1", 1, egg), house("home2", 2)}}

lib.eggverseRegister{UN = "ExamplePlayer", E = "player@example.com", P = "secret", AI = 1,
	sharedData = sharedData}
print("eggverseRegister: " .. waitForResult().resultcode)

lib.eggverseVisit{UN = "ExamplePlayer"}
local visit = waitForResult()
print("eggverseVisit: " .. visit.resultcode)
if visit.resultdata then
	for _, h in pairs(visit.resultdata.sharedData.houses) do
		if h.housetype == 1 then print("  egg in the standard house: " .. h.eggs[1].name) end
	end
end

-- Cloud saves on one platform.
lib.cloudsaveSetPlatform{platform = "googleplay"}
lib.cloudsaveSignIn()
print("cloudsaveGetStatus: " .. tostring(lib.cloudsaveGetStatus()))
lib.cloudsaveUploadData{name = "slot1", data = "level=3;coins=120"}
print("cloudsaveDownloadData: " .. tostring(lib.cloudsaveDownloadData{name = "slot1"}))
print("cloudsaveGetSaveList: " .. table.concat(lib.cloudsaveGetSaveList(), ", "))
