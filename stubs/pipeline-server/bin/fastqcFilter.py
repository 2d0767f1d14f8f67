#!/usr/bin/env python3
"""fastqcFilter.py - pipeline server script (stand-in, stubs/pipeline-server/bin).

Reads a FastQC report zip and prints, one per line, the results of the thresholds given:
  Per_base_sequence_quality=Pass|Fail  (-q Q, -qp P: at least P% of the positions have a mean
                                        quality >= Q; Q defaults to 20, P to 100)
  Per_base_sequence_content=Pass|Fail  (-sc SC: at no position does a base's percentage deviate
                                        from that base's mean over all positions by more than SC)
  Per_sequence_GC_content=Pass|Fail    (-gc GC: the reads' GC distribution deviates from its
                                        fitted normal distribution by at most GC% of the reads)
With -v the report's file name comes first, on its own line. A missing or unreadable report
prints the error on stderr and exits 1.
"""
import argparse, math, sys, zipfile


def modules(text):
    """{module name: [data rows]} from fastqc_data.txt"""
    result, name = {}, None
    for line in text.splitlines():
        if line.startswith('>>END_MODULE'):
            name = None
        elif line.startswith('>>'):
            name = line[2:].split('\t')[0]
            result[name] = []
        elif name and line and not line.startswith('#'):
            result[name].append(line.split('\t'))
    return result


def width(row):
    """how many positions a row stands for: "10-14" is five"""
    first, _, last = row[0].partition('-')
    return int(last or first) - int(first) + 1


def quality_ok(rows, q, qp):
    total = good = 0
    for row in rows:
        positions = width(row)
        total += positions
        if float(row[1]) >= q:
            good += positions
    return total > 0 and 100.0 * good / total >= qp


def content_ok(rows, max_deviation):
    total = sum(width(row) for row in rows)
    if total == 0:
        return False
    for base in range(1, 5):
        mean = sum(width(row) * float(row[base]) for row in rows) / total
        if any(abs(float(row[base]) - mean) > max_deviation for row in rows):
            return False
    return True


def gc_ok(rows, max_deviation):
    counts = [0.0] * 101
    for row in rows:
        counts[int(row[0])] = float(row[1])
    total = sum(counts)
    if total == 0:
        return False
    mode = counts.index(max(counts))
    sd = math.sqrt(sum(c * (i - mode) ** 2 for i, c in enumerate(counts)) / total) or 1.0
    expected = [total * math.exp(-(i - mode) ** 2 / (2 * sd * sd)) / (sd * math.sqrt(2 * math.pi))
                for i in range(101)]
    deviation = 100.0 * sum(abs(c - e) for c, e in zip(counts, expected)) / total
    return deviation <= max_deviation


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('report')
    parser.add_argument('-q', type=float)
    parser.add_argument('-qp', type=float)
    parser.add_argument('-sc', type=float)
    parser.add_argument('-gc', type=float)
    parser.add_argument('-v', action='store_true')
    args = parser.parse_args()
    try:
        with zipfile.ZipFile(args.report) as report:
            data = next(n for n in report.namelist() if n.endswith('/fastqc_data.txt'))
            found = modules(report.read(data).decode('utf-8', 'replace'))
    except (OSError, zipfile.BadZipFile, StopIteration) as e:
        print('fastqcFilter.py: cannot read %s: %s' % (args.report, e), file=sys.stderr)
        return 1
    level = {True: 'Pass', False: 'Fail'}
    if args.v:
        name = dict((r[0], r[1]) for r in found.get('Basic Statistics', []) if len(r) > 1).get('Filename', '')
        print(name.replace(' ', '_'))
    if args.q is not None or args.qp is not None:
        ok = quality_ok(found.get('Per base sequence quality', []),
                        20 if args.q is None else args.q, 100 if args.qp is None else args.qp)
        print('Per_base_sequence_quality=' + level[ok])
    if args.sc is not None:
        print('Per_base_sequence_content=' + level[content_ok(found.get('Per base sequence content', []), args.sc)])
    if args.gc is not None:
        print('Per_sequence_GC_content=' + level[gc_ok(found.get('Per sequence GC content', []), args.gc)])
    return 0


if __name__ == '__main__':
    sys.exit(main())
