-- A Corona app that shows a Teads interstitial and an in-view ad in a tableView widget.
local teads = require "plugin.teads"

-- The tableView widget as the plug-in reads it: its _view table.
local tableView = {_view = {_widgetType = "tableView", _left = 0, _top = 300, _width = 320, _height = 180, y = 300}}
function tableView._view:_reloadData()
    print("tableView reloaded with _topPadding " .. self._topPadding)
end

local function adListener(event)
    print("event: " .. event.name .. ", provider " .. event.provider .. ", phase " .. event.phase
        .. ", type " .. tostring(event.type) .. (event.isError and ", response " .. event.response or ""))
    if event.type == "inView" then
        print("tableView y: " .. tableView._view.y)
    end
    if event.phase == "loaded" then
        print("isLoaded(" .. event.type .. "): " .. tostring(teads.isLoaded(event.type)))
        teads.show(event.type)
    end
end

teads.init(adListener)
teads.load("interstitial", "84242")
teads.load("inView", "84243", {view = tableView})
