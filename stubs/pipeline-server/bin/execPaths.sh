# execPaths.sh - pipeline server script (stand-in, stubs/pipeline-server/bin): the tools the
# generated job scripts run. FastQC is Debian's package fastqc, through fastqc.sh beside this file.
FASTQC_PATH=fastqc.sh
