#!/bin/bash
# fastqc.sh - pipeline server script (stand-in, stubs/pipeline-server/bin): runs FastQC, Debian's
# package fastqc. Its option parser refuses the short -c that its help documents (ambiguous with
# --casava), so -c is handed on as --contaminants.
args=()
for arg in "$@"; do
	[ "$arg" = -c ] && arg=--contaminants
	args+=("$arg")
done
exec /usr/bin/fastqc "${args[@]}"
