#!/usr/bin/env python3
# A stand-in for the launcher's update server (not to be had), written from the launcher's callers
# (quadevo.RemoteInfo.get, GameVersion.read, QuadevoState, Patcher): lays out a static folder from
# the game build and serves it with "python3 -m http.server" on localhost.
#
# Usage (from the project root, after the game is built):
#   python3 stubs/updateserver/serve.py [GAME_WORKDIR] [--jar JAR] [--lib JAR_OR_DIR]... [--version V]
#       [--remove NAME]... [--error CODE [TEXT]]
#
# It reads updateCheckURL and gameID from 001_quadevo/src/main/resources/bundle/GameInfo.txt and
# writes stubs/updateserver/target/www/:
#   <gameID>.txt        the update-check answer: launcher version, download URL, the version block
#                       (human version, then each file name and its version number, then "$"), then
#                       one file to remove per line; with --error: the negative code and its text.
#   files/game.jar      the game jar: --jar, else the newest 002_game/target/*.jar (not -sources/-tests/-javadoc).
#                       A jar without Main-Class gets the manifest "Main-Class: main.Main" and a
#                       Class-Path of the lib/ jars, so that "java -jar game.jar" starts it.
#   files/gamedata.zip  the game's working folder (GAME_WORKDIR, default 002_game; without src/,
#                       target/, pom.xml, dot files and what the game writes at run time), plus the
#                       game's dependency jars under lib/ (--lib, each a jar or a folder of jars;
#                       default 002_game/target/lib when the build copies them there), plus
#                       launcher_args.txt (the args the launcher offers); the launcher's Patcher
#                       unpacks it into the game folder.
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
# What the game writes at run time in its working folder is not shipped (res/classes.txt is).
SKIP_TOP = {'src', 'target', 'pom.xml', 'gamerunning.flag', 'window.txt', 'audio.txt', 'graphics.txt', 'controls.txt', 'save'}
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


def manifest_line(line):
    # Manifest lines are at most 72 bytes; longer ones go on in lines that start with a space.
    out, first = [], True
    while line:
        n = 72 if first else 71
        out.append(('' if first else ' ') + line[:n])
        line, first = line[n:], False
    return '\r\n'.join(out) + '\r\n'


def copy_jar(jar, dest, lib_names):
    with zipfile.ZipFile(jar) as z:
        manifest = z.read('META-INF/MANIFEST.MF').decode() if 'META-INF/MANIFEST.MF' in z.namelist() else ''
        if re.search(r'^Main-Class:', manifest, re.M):
            shutil.copy2(jar, dest)
            return
        print('%s has no Main-Class: adding Main-Class main.Main and Class-Path lib/*' % jar)
        with zipfile.ZipFile(dest, 'w', zipfile.ZIP_DEFLATED) as out:
            out.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\r\nMain-Class: main.Main\r\n'
                         + manifest_line('Class-Path: ' + ' '.join('lib/' + n for n in lib_names)) + '\r\n')
            for info in z.infolist():
                if info.filename != 'META-INF/MANIFEST.MF':
                    out.writestr(info, z.read(info.filename))


def lib_jars(paths):
    for p in paths:
        if os.path.isdir(p):
            for n in sorted(os.listdir(p)):
                if n.endswith('.jar'):
                    yield os.path.join(p, n)
        else:
            yield p


def workdir_files(workdir):
    for dirpath, dirnames, filenames in os.walk(workdir):
        rel = os.path.relpath(dirpath, workdir)
        dirnames[:] = sorted(d for d in dirnames if not d.startswith('.')
                             and not (rel == '.' and d in SKIP_TOP)
                             and os.path.normpath(os.path.join(rel, d)) not in SKIP_PATHS)
        if rel != '.':
            yield dirpath, rel  # a folder entry, so that empty folders are made too
        for name in sorted(filenames):
            if name.startswith('.') or (rel == '.' and name in SKIP_TOP) or name.endswith('_missing.txt'):
                continue
            yield os.path.join(dirpath, name), os.path.normpath(os.path.join(rel, name))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('workdir', nargs='?', default=os.environ.get('GAME_WORKDIR', os.path.join(ROOT, '002_game')))
    ap.add_argument('--jar')
    ap.add_argument('--lib', action='append')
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
        jar = a.jar or game_jar()
        default_lib = os.path.join(ROOT, '002_game', 'target', 'lib')
        libs = list(lib_jars(a.lib if a.lib else [default_lib] if os.path.isdir(default_lib) else []))
        copy_jar(jar, os.path.join(WWW, 'files', 'game.jar'), [os.path.basename(j) for j in libs])
        entries = list(workdir_files(a.workdir))
        entries += [(j, 'lib/' + os.path.basename(j)) for j in libs]
        entries.append((os.path.join(HERE, 'launcher_args.txt'), 'launcher_args.txt'))
        with zipfile.ZipFile(os.path.join(WWW, 'files', 'gamedata.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
            for src, name in entries:
                z.write(src, name)

        version = a.version
        if version is None:
            release = os.path.join(a.workdir, 'release.no')
            version = open(release).readline().strip() if os.path.isfile(release) else '0'
        jar_version = int(max([os.path.getmtime(jar)] + [os.path.getmtime(j) for j in libs]))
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
