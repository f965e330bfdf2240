// Bundled shell script: the page itself is served by the site; this file only marks the shell.
document.documentElement.setAttribute('data-bundled-shell', '1');
