#!/usr/bin/env python3
# A stand-in for the launcher's update server (not to be had), written from the launcher's callers
# (quadevo.RemoteInfo.get, GameVersion.read, QuadevoState, Patcher): lays out a static folder from
# the game build and serves it with "python3 -m http.server" on localhost.
#
# Usage (from the project root, after the game is built):
#   python3 stubs/updateserver/serve.py [GAME_WORKDIR] [--version V] [--remove NAME]... [--error CODE [TEXT]]
#
# It reads updateCheckURL and gameID from 001_quadevo/src/main/resources/bundle/GameInfo.txt and
# writes stubs/updateserver/target/www/:
#   <gameID>.txt        the update-check answer: launcher version, download URL, the version block
#                       (human version, then each file name and its version number, then "$"), then
#                       one file to remove per line; with --error: the negative code and its text.
#   files/game.jar      the game jar: the newest 002_game/target/*.jar (not -sources/-tests/-javadoc)
#   files/gamedata.zip  the game's working folder (GAME_WORKDIR, default 002_game; without src/,
#                       target/, pom.xml, dot files and what the game writes at run time), plus
#                       002_game/target/lib/ as lib/ when the build copies the dependencies there,
#                       plus launcher_args.txt (the args the launcher offers); the launcher's
#                       Patcher unpacks it into the game folder.
# A file's version number is the newest modification time (in seconds) among its inputs, so only
# what changed since the last layout is downloaded again. The human version is --version, else the
# first line of release.no in the working folder.
import argparse
import os
import re
import shutil
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
WWW = os.path.join(HERE, 'target', 'www')
SKIP_TOP = {'src', 'target', 'pom.xml', 'gamerunning.flag', 'window.txt', 'audio.txt', 'graphics.txt'}
SKIP_PATHS = {os.path.join('res', 'generated')}


def game_info():
    info = {}
    with open(os.path.join(ROOT, '001_quadevo', 'src', 'main', 'resources', 'bundle', 'GameInfo.txt')) as f:
        for line in f:
            if '=' in line:
                k, v = line.split('=', 1)
                info[k.strip()] = v.strip()
    return info


def game_jar():
    target = os.path.join(ROOT, '002_game', 'target')
    jars = [os.path.join(target, j) for j in os.listdir(target) if j.endswith('.jar')] if os.path.isdir(target) else []
    jars = [j for j in jars if not re.search(r'-(sources|tests|javadoc)\.jar$', j)]
    if not jars:
        sys.exit('No game jar in 002_game/target: build the game first.')
    return max(jars, key=os.path.getmtime)


def workdir_files(workdir):
    for dirpath, dirnames, filenames in os.walk(workdir):
        rel = os.path.relpath(dirpath, workdir)
        dirnames[:] = sorted(d for d in dirnames if not d.startswith('.')
                             and not (rel == '.' and d in SKIP_TOP)
                             and os.path.normpath(os.path.join(rel, d)) not in SKIP_PATHS)
        for name in sorted(filenames):
            if name.startswith('.') or (rel == '.' and name in SKIP_TOP):
                continue
            yield os.path.join(dirpath, name), os.path.normpath(os.path.join(rel, name))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('workdir', nargs='?', default=os.environ.get('GAME_WORKDIR', os.path.join(ROOT, '002_game')))
    ap.add_argument('--version')
    ap.add_argument('--remove', action='append', default=[])
    ap.add_argument('--error', nargs='+', metavar=('CODE', 'TEXT'))
    a = ap.parse_args()

    info = game_info()
    base = info['updateCheckURL'].rstrip('/')
    m = re.match(r'http://localhost:(\d+)$', base)
    if not m:
        sys.exit('updateCheckURL must be http://localhost:PORT for the stand-in, got ' + base)
    port = m.group(1)

    shutil.rmtree(WWW, ignore_errors=True)
    os.makedirs(os.path.join(WWW, 'files'))
    answer = os.path.join(WWW, info['gameID'] + '.txt')

    if a.error:
        with open(answer, 'w') as f:
            f.write(a.error[0] + '\n' + ' '.join(a.error[1:]) + '\n')
    else:
        jar = game_jar()
        shutil.copy2(jar, os.path.join(WWW, 'files', 'game.jar'))
        entries = list(workdir_files(a.workdir))
        lib = os.path.join(ROOT, '002_game', 'target', 'lib')
        if os.path.isdir(lib):
            entries += [(os.path.join(lib, n), os.path.join('lib', n)) for n in sorted(os.listdir(lib))]
        entries.append((os.path.join(HERE, 'launcher_args.txt'), 'launcher_args.txt'))
        with zipfile.ZipFile(os.path.join(WWW, 'files', 'gamedata.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
            for src, name in entries:
                z.write(src, name)

        version = a.version
        if version is None:
            release = os.path.join(a.workdir, 'release.no')
            version = open(release).readline().strip() if os.path.isfile(release) else '0'
        jar_version = int(os.path.getmtime(jar))
        data_version = int(max(os.path.getmtime(src) for src, _ in entries))
        with open(answer, 'w') as f:
            f.write('2.32\n%s/files\n%s\ngame.jar\n%d\ngamedata.zip\n%d\n$\n' % (base, version, jar_version, data_version))
            for r in a.remove:
                f.write(r + '\n')
        print('jar: %s\nworking folder: %s (%d files in gamedata.zip)' % (jar, a.workdir, len(entries)))

    print('--- %s\n%s---' % (answer, open(answer).read()))
    sys.stdout.flush()
    os.execvp(sys.executable, [sys.executable, '-m', 'http.server', port, '--bind', 'localhost', '--directory', WWW])


main()
