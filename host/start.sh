#!/usr/bin/env bash
# Brings up the host the library drives: dockerd as a swarm manager, the base image and a registry
# on 127.0.0.1:5000 with basic auth. Run as root; a second run changes nothing.
set -euo pipefail
state=${K_DOCKER_HOST_DIR:-/var/lib/k-docker-host}
user=${REGISTRY_USER:-ktest} password=${REGISTRY_PASSWORD:-ktest-secret}
base=${BASE_IMAGE:-kbase:latest}
export PATH="/usr/local/bin:$PATH"   # the 28.x client before Debian's 20.10 one

missing=()
for p in docker.io docker-registry busybox-static apache2-utils curl; do
  dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
mkdir -p "$state"

wait_for() { for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; "$@"; }

if ! docker version >/dev/null 2>&1; then
  setsid nohup dockerd --iptables=false --ip-masq=false --bridge=none --storage-driver=vfs \
    >"$state/dockerd.log" 2>&1 </dev/null &
  echo $! >"$state/dockerd.pid"
  wait_for docker version
fi

if [ "$(docker info --format '{{.Swarm.ControlAvailable}}')" != true ]; then
  docker swarm init --advertise-addr 127.0.0.1 >/dev/null
fi
wait_for docker node ls

if ! docker image inspect "$base" >/dev/null 2>&1; then
  root=$(mktemp -d)
  mkdir -p "$root/bin" "$root/tmp" "$root/etc"
  cp /bin/busybox "$root/bin/busybox"
  for tool in sh sleep cat echo ls; do ln -s busybox "$root/bin/$tool"; done
  # sh as PID 1 ends on SIGTERM at once and logs the command it starts
  tar -C "$root" -c . | docker import --change 'CMD ["sleep", "86400"]' \
    --change 'ENTRYPOINT ["sh", "-c", "trap \"exit 0\" TERM; echo \"$*\"; \"$@\" & wait", "sh"]' - "$base" >/dev/null
  rm -rf "$root"
fi

if ! curl -s -o /dev/null http://127.0.0.1:5000/v2/; then
  mkdir -p "$state/registry"
  htpasswd -Bbc "$state/htpasswd" "$user" "$password" 2>/dev/null
  cat >"$state/registry.yml" <<YML
version: 0.1
storage:
  filesystem:
    rootdirectory: $state/registry
  delete:
    enabled: true
http:
  addr: 127.0.0.1:5000
auth:
  htpasswd:
    realm: k-docker
    path: $state/htpasswd
YML
  setsid nohup docker-registry serve "$state/registry.yml" >"$state/registry.log" 2>&1 </dev/null &
  echo $! >"$state/registry.pid"
  wait_for curl -s -o /dev/null http://127.0.0.1:5000/v2/
fi
echo "docker $(docker version --format '{{.Server.Version}}'), swarm manager, $base, registry 127.0.0.1:5000"
