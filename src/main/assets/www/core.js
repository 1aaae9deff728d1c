// Связь страницы с приложением через мост Baton.
var $ = function (id) { return document.getElementById(id); };

function kb(n) { return (n / 1024).toFixed(1) + ' КБ/с'; }

window.onState = function (s) {
  var line = s.state + (s.server ? ' · ' + s.server : '') + (s.error ? ' · ' + s.error : '');
  if (s.rx !== undefined) line += ' · ↓ ' + kb(s.rx) + ' ↑ ' + kb(s.tx);
  $('state').textContent = line;
};

window.onUpdate = function (u) {
  var line = 'Версия ' + u.current;
  if (u.app) line += ' · доступна ' + u.app.version + (u.app.required ? ' (обязательно)' : '');
  if (u.progress !== null) line += ' · ' + u.progress + '%';
  if (u.error) line += ' · ' + u.error;
  $('update').textContent = line;
  $('apply').hidden = !u.ui;
  $('install').hidden = !u.app || u.busy;
};

$('connect').onclick = function () { Baton.connect($('config').value, $('server').value); };
$('disconnect').onclick = function () { Baton.disconnect(); };
$('check').onclick = function () { Baton.check(); };
$('apply').onclick = function () { Baton.apply(); };
$('install').onclick = function () { Baton.install(); };

onState(JSON.parse(Baton.state()));
onUpdate(JSON.parse(Baton.update()));
