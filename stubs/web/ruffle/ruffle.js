// Stand-in for the game's player (not the real one), served by stubs/game_server.py: createPlayer()
// gives an element whose load() opens a WebSocket to the first socketProxy route, shows what it
// echoes back, and resolves.
window.RufflePlayer = window.RufflePlayer || {};
window.RufflePlayer.newest = function () {
  return {
    createPlayer: function () {
      var player = document.createElement("div");
      player.style.color = "#fff";
      player.load = function (options) {
        player.textContent = "player stand-in: " + options.url;
        return new Promise(function (resolve) {
          var route = (options.socketProxy || [])[0];
          if (!route) return resolve();
          var ws = new WebSocket(route.proxyUrl);
          ws.binaryType = "arraybuffer";
          ws.onopen = function () { ws.send(new TextEncoder().encode("hello " + route.port)); };
          ws.onmessage = function (e) { player.textContent += " | " + new TextDecoder().decode(e.data); resolve(); };
          ws.onerror = function () { resolve(); };
        });
      };
      return player;
    }
  };
};
