#!/usr/bin/env python3
"""pipeline_server.py - stand-in for the pipeline server (the real one cannot be had here).

A small HTTP server on this machine for one account, run as the current user. POST /run with the
form fields the client's PipelineExecutor sends (command, before, after, commandFile, user,
password): it checks user and password against those it was started with, runs `before` with
bash in the account's home, writes `command` to commandFile, and starts `bash commandFile` (then
`after`, when given) in the background, in a session of its own, in the home, with the server
scripts' folder on PATH. It answers "true" when it started the job, "false;<reason>" otherwise.
POST /exec (command, user, password) runs command with bash in the home, with the same PATH, and
waits for it: "true" when it exited with 0 (the submission history's pause, resume, stop and
delete, through trackHelper.sh).

On start it links the server scripts (bin/: helper.sh, trackHelper.sh, execPaths.sh, mail,
fastqcFilter.py) into the folder the setting pipeline_base_path names (Constants.PIPELINE_BASE_PATH;
"~", "$HOME" and "${HOME}" there mean the account's home).

Settings come from the client's settings file (--settings): pipeline_url (address to listen on),
ssh_user and ssh_password (the account), pipeline_base_path. Options override them.
"""
import argparse, os, subprocess, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SETTINGS = os.path.join(HERE, '..', '..', 'src', 'main', 'resources', 'calvetro.properties')


def read_settings(path):
    settings = {}
    with open(path) as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#') and '=' in line:
                key, value = line.split('=', 1)
                settings[key.strip()] = value.strip()
    return settings


def in_home(path, home):
    """The path as the account's bash sees it: "~", "$HOME" and "${HOME}" at its start are the home."""
    for prefix in ('${HOME}', '$HOME', '~'):
        if path == prefix or path.startswith(prefix + '/'):
            return home + path[len(prefix):]
    return path


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, text):
        body = text.encode()
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        action = self.path.rstrip('/')
        if action not in ('/run', '/exec'):
            return self.answer(404, 'false;no such action')
        length = int(self.headers.get('Content-Length', 0))
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.rfile.read(length).decode(),
                                                          keep_blank_values=True).items()}
        config = self.server.config
        if form.get('user') != config.user or form.get('password') != config.password:
            return self.answer(403, 'false;wrong user or password')
        self.answer(200, start_job(config, form) if action == '/run' else exec_command(config, form))


def job_env(config):
    return dict(os.environ, HOME=config.home, PATH=os.environ.get('PATH', '') + ':' + config.base)


def exec_command(config, form):
    """Runs command with bash in the home and waits for it: "true" when it exited with 0."""
    done = subprocess.run(['bash', '-c', form.get('command', '')], cwd=config.home, env=job_env(config),
                          stdin=subprocess.DEVNULL, capture_output=True, text=True, timeout=60)
    sys.stderr.write('exec: exit %d %s%s' % (done.returncode, done.stdout, done.stderr))
    return 'true' if done.returncode == 0 else 'false;exit %d %s' % (done.returncode, done.stderr.strip())


def start_job(config, form):
    env = job_env(config)
    command_file = in_home(form.get('commandFile', ''), config.home)
    if not command_file:
        return 'false;no commandFile'
    before = subprocess.run(['bash', '-c', form.get('before', '')], cwd=config.home, env=env,
                            capture_output=True, text=True)
    if before.returncode != 0:
        sys.stderr.write('before: exit %d %s' % (before.returncode, before.stderr))
    try:
        with open(command_file, 'w') as f:
            f.write(form.get('command', ''))
    except OSError as e:
        return 'false;cannot write the command file: %s' % e
    run = ['bash', command_file]
    if form.get('after'):
        run = ['bash', '-c', 'bash "$0"\n' + form['after'], command_file]
    job = subprocess.Popen(run, cwd=config.home, env=env, stdin=subprocess.DEVNULL,
                           stdout=subprocess.DEVNULL, start_new_session=True)
    threading.Thread(target=job.wait, daemon=True).start()
    sys.stderr.write('started job %d: %s\n' % (job.pid, command_file))
    return 'true'


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--settings', default=SETTINGS)
    parser.add_argument('--listen', help='host:port (default: from pipeline_url)')
    parser.add_argument('--home', default=os.path.expanduser('~'), help="the account's home")
    parser.add_argument('--user')
    parser.add_argument('--password')
    config = parser.parse_args()
    settings = read_settings(config.settings)
    config.user = config.user or settings.get('ssh_user', '')
    config.password = config.password or settings.get('ssh_password', '')
    config.home = os.path.abspath(config.home)
    url = urllib.parse.urlparse(settings.get('pipeline_url', 'http://127.0.0.1:8091'))
    host, port = url.hostname, url.port
    if config.listen:
        host, port = config.listen.rsplit(':', 1)
    config.base = in_home(settings.get('pipeline_base_path', '${HOME}/.pipeline-tools'), config.home)
    os.makedirs(config.base, exist_ok=True)
    for name in os.listdir(os.path.join(HERE, 'bin')):
        link = os.path.join(config.base, name)
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.path.join(HERE, 'bin', name), link)
    server = ThreadingHTTPServer((host, int(port)), Handler)
    server.config = config
    print('pipeline server stand-in on http://%s:%s for %s, home %s, scripts in %s'
          % (host, port, config.user, config.home, config.base), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
