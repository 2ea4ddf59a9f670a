#!/bin/bash
# Starts a real Subversion server for the program and its tests: Apache with mod_dav_svn from
# Debian's packages, serving one repository over HTTP with basic auth. Not a stand-in.
# Settings (environment, with defaults): SVN_SERVER_DIR, SVN_PORT, SVN_USERNAME, SVN_PASSWORD.
# Prints the endpoint, http://127.0.0.1:$SVN_PORT/svn. When the server already runs, it is left.
set -euo pipefail

SVN_SERVER_DIR="${SVN_SERVER_DIR:-/tmp/filegenerator-svn}"
SVN_PORT="${SVN_PORT:-8090}"
SVN_USERNAME="${SVN_USERNAME:-svnuser}"
SVN_PASSWORD="${SVN_PASSWORD:-svnpassword}"

if ! command -v svnadmin >/dev/null || ! command -v htpasswd >/dev/null ||
        [ ! -e /usr/lib/apache2/modules/mod_dav_svn.so ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q apache2 libapache2-mod-svn subversion
fi

mkdir -p "$SVN_SERVER_DIR/logs"
if [ ! -d "$SVN_SERVER_DIR/repo" ]; then
    svnadmin create "$SVN_SERVER_DIR/repo"
fi
chown -R www-data:www-data "$SVN_SERVER_DIR/repo"
htpasswd -bc "$SVN_SERVER_DIR/htpasswd" "$SVN_USERNAME" "$SVN_PASSWORD" 2>/dev/null

modules=/usr/lib/apache2/modules
cat > "$SVN_SERVER_DIR/httpd.conf" <<CONF
ServerRoot "$SVN_SERVER_DIR"
PidFile "$SVN_SERVER_DIR/logs/httpd.pid"
ErrorLog "$SVN_SERVER_DIR/logs/error.log"
ServerName 127.0.0.1
Listen 127.0.0.1:$SVN_PORT
LoadModule mpm_prefork_module $modules/mod_mpm_prefork.so
LoadModule authn_core_module $modules/mod_authn_core.so
LoadModule authn_file_module $modules/mod_authn_file.so
LoadModule authz_core_module $modules/mod_authz_core.so
LoadModule authz_user_module $modules/mod_authz_user.so
LoadModule auth_basic_module $modules/mod_auth_basic.so
LoadModule dav_module $modules/mod_dav.so
LoadModule dav_svn_module $modules/mod_dav_svn.so
User www-data
Group www-data
<Location /svn>
    DAV svn
    SVNPath "$SVN_SERVER_DIR/repo"
    AuthType Basic
    AuthName "Subversion"
    AuthUserFile "$SVN_SERVER_DIR/htpasswd"
    Require valid-user
</Location>
CONF

pid_file="$SVN_SERVER_DIR/logs/httpd.pid"
if [ ! -f "$pid_file" ] || ! kill -0 "$(cat "$pid_file")" 2>/dev/null; then
    apache2 -f "$SVN_SERVER_DIR/httpd.conf" -k start
    for _ in $(seq 50); do
        (echo > "/dev/tcp/127.0.0.1/$SVN_PORT") 2>/dev/null && break
        sleep 0.2
    done
fi
echo "http://127.0.0.1:$SVN_PORT/svn"
